/*
 * Checks the three outcomes of StreamResponseProtocol.handle: a serialized MessageProtocol yields
 * its inner DTO, other bytes come back wrapped in a StreamDTO, and a non-stream yields an
 * ExceptionDTO.
 */
package com.velrerio.da.protocol;

import com.velrerio.da.sockets.client.ExceptionDTO;
import com.velrerio.da.sockets.client.MessageDTO;
import com.velrerio.da.sockets.client.StreamDTO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Assert;
import org.junit.Test;

public class StreamResponseProtocolTest {

	private final StreamResponseProtocol protocol = new StreamResponseProtocol();

	@Test
	public final void testSerializedDTOIsReturned() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// handle reads this object through an ObjectInputStream and returns the wrapped
		// ExceptionDTO, so its "sent" message comes back intact.
		new ObjectOutputStream(bytes).writeObject(new MessageProtocol(new SimpleMessageProtocol(), new ExceptionDTO("sent")));
		MessageDTO dto = protocol.handle(new ByteArrayInputStream(bytes.toByteArray()), null);
		Assert.assertEquals("sent", ((ExceptionDTO) dto).getException().getMessage());
	}

	@Test
	public final void testPlainBytesAreStreamedFromTheFirstByte() throws Exception {
		byte[] plain = "plain bytes".getBytes(StandardCharsets.UTF_8);
		// These bytes lack an object stream header, so reading fails; handle resets to the mark,
		// and comparing every byte shows nothing was consumed.
		StreamDTO dto = (StreamDTO) protocol.handle(new ByteArrayInputStream(plain), null);
		Assert.assertArrayEquals(plain, dto.getInputStream().readAllBytes());
	}

	@Test
	public final void testMessageThatIsNotAStreamIsAnError() {
		// A String fails validateMessage before any buffered stream exists, so handle takes the
		// ExceptionDTO branch.
		Assert.assertTrue(protocol.handle("not a stream", null) instanceof ExceptionDTO);
	}

}
