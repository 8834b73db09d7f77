/*
 * Carries a ProtocolException as a serializable socket message, either wrapping a given one or
 * building it from a message and optional cause; getProtocol ties every such message to
 * SimpleMessageProtocol.
 */
package com.velrerio.da.sockets.client;

import com.velrerio.da.protocol.ProtocolException;
import com.velrerio.da.protocol.SimpleMessageProtocol;
import com.velrerio.da.sockets.SocketProtocol;

/**
 *
 * Exception DTO see {@link MessageDTO}
 *
 */
public class ExceptionDTO implements MessageDTO {

	private static final long serialVersionUID = 1L;

	private ProtocolException protocolException;

	public ExceptionDTO(ProtocolException exception) {
		this.protocolException = exception;
	}	
	
	public ExceptionDTO(String msg) {
		this.protocolException = new ProtocolException(msg);
	}	
	
	public ExceptionDTO(String msg, Exception cause) {
		this.protocolException = new ProtocolException(msg, cause);
	}	
	
	public ProtocolException getException() {
		return this.protocolException;
	}
	
	@Override
	public SocketProtocol getProtocol() {
		// Builds a new protocol object on every call rather than sharing one.
		return new SimpleMessageProtocol();
	}
}
