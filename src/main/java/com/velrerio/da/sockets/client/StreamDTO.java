package com.velrerio.da.sockets.client;

import com.velrerio.da.protocol.StreamResponseProtocol;
import com.velrerio.da.sockets.SocketProtocol;

import java.io.InputStream;

/**
 *
 * Stream DTO see {@link MessageDTO}: hands the response stream to the caller,
 * who closes it (and with it the socket) when done reading.
 *
 */
public class StreamDTO implements MessageDTO {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient because a stream cannot be serialized, so a deserialized copy holds null here.
	 */
	private transient InputStream inputStream;

	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	@Override
	public SocketProtocol getProtocol() {
		// Each call returns a new protocol instance; none is shared between DTOs.
		return new StreamResponseProtocol();
	}
}
