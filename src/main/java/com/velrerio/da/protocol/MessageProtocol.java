package com.velrerio.da.protocol;

import com.velrerio.da.auth.Identity;
import com.velrerio.da.sockets.SocketProtocol;

import java.io.Serializable;

/**
 * The initial communication over the socket is the message protocol.  The
 * message protocol specifies the socket protocol that the server should employ
 * for handling the request.
 */
public class MessageProtocol implements Serializable {

	/**
	 * Fixed so both ends agree; changing it makes previously compatible peers fail with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 3471967557434662002L;
	private final SocketProtocol protocol;
	private final Serializable message;
	/**
	 * Not final: stays null until setIdentity is called after construction.
	 */
	private Identity identity;

	/**
	 * Creates a MessageProtocol that employs a specific handler protocol along
	 * with a message.  The protocol must implement SocketProtocol and may
	 * implement a protocol for anything (size check, serve static content, etc.);
	 *
	 * @param protocol the socket protocol to employ
	 * @param message the serialized message
	 */
	public MessageProtocol(SocketProtocol protocol, Serializable message) {
		// Serializing fails with NotSerializableException unless the protocol and identity objects
		// are serializable.
		this.protocol = protocol;
		this.message = message;
	}

	/**
	 * Returns the protocol
	 *
	 * @return the protocol
	 */
	public SocketProtocol getProtocol() {
		return protocol;
	}

	/**
	 * Returns the serialized message
	 *
	 * @return the message
	 */
	public Serializable getMessage() {
		return message;
	}

	public Identity getIdentity() {
		return identity;
	}

	public void setIdentity(Identity identity) {
		this.identity = identity;
	}

}
