package com.velrerio.da.protocol;

/**
 * Thrown when a message cannot be sent, read or handled by its protocol.
 */
public class ProtocolException extends Exception {

	/**
	 * Fixed so that a serialized instance reads back across builds of this class.
	 */
	private static final long serialVersionUID = 1L;

	public ProtocolException(String msg) {
		super(msg);
	}

	public ProtocolException(Throwable cause) {
		super(cause);
	}

	public ProtocolException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
