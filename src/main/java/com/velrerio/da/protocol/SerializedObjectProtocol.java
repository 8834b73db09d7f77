/*
 * Socket protocol whose handle method returns every received object as it came, without looking at
 * the identity or the object's type.
 */
package com.velrerio.da.protocol;

import com.velrerio.da.auth.Identity;
import com.velrerio.da.sockets.SocketProtocol;

public class SerializedObjectProtocol implements SocketProtocol {

	private static final long serialVersionUID = 1L;

	@Override
	public Object handle(Object obj, Identity identity) {
		return obj;
	}

	@Override
	public <T> T validateMessage(Object obj) throws ProtocolException {
		return null;
	}

}
