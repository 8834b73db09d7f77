package com.velrerio.da.protocol;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

public class StreamResponseProtocolTest {

	@Ignore
	@Test
	public final void test() {
		Assert.fail("Not yet implemented");
	}

}
