package com.velrerio.da.protocol;

import com.velrerio.da.auth.Identity;
import com.velrerio.da.sockets.SocketProtocol;
import com.velrerio.da.sockets.client.ExceptionDTO;
import com.velrerio.da.sockets.client.MessageDTO;
import com.velrerio.da.sockets.client.StreamDTO;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Socket protocol that reads a response stream.  If the stream begins with
 * a serialized MessageDTO, that DTO is returned; otherwise the stream is
 * handed back to the client wrapped in a StreamDTO.
 */
public class StreamResponseProtocol implements SocketProtocol {

	private static final long serialVersionUID = -2988865633832978087L;

	private final Logger logger = LoggerFactory.getLogger(StreamResponseProtocol.class);

	@Override
	public MessageDTO handle(Object obj, Identity identity) {
		BufferedInputStream bin = null;
		MessageDTO dto = null;
		try {
			InputStream is = validateMessage(obj);
			bin = new BufferedInputStream(is);
			// The 4-byte limit covers the header ObjectInputStream reads on construction; if
			// reading fails further in, reset may throw and an ExceptionDTO is returned instead.
			bin.mark(4);
			dto = getEmbeddedMessageDTO(bin);

			// When a DTO is found, the stream is closed and only the DTO reaches the caller.
			bin.close();
		} catch (Exception e) {
			if (bin != null) {
				try {
					// Rewinds past the probed header so the stream consumer gets the bytes from
					// the start.
					bin.reset();
					dto = new StreamDTO();
					((StreamDTO) dto).setInputStream(bin);
				} catch (IOException e1) {
					dto = new ExceptionDTO(new ProtocolException(e1));
				}
			} else {
				// Reached only when no buffered stream exists, such as when the message was not an
				// InputStream.
				dto = new ExceptionDTO("Failed to process request.  If the problem persists, please contact DA support.", e);
			}
		}
		return dto;
	}

	/**
	 * Tries to unmarshal the expected MessageDTO from the beginning of the stream.
	 * @param bin the stream used to read the DTO.
	 * @return the parsed DTO instance
	 * @throws IOException if an I/O error occurs
	 * @throws ClassNotFoundException if the DTO instance type cannot be resolved to a class
	 * that is available in the local JVM.
	 */
	private MessageDTO getEmbeddedMessageDTO(BufferedInputStream bin) throws IOException, ClassNotFoundException {
		ObjectInputStream oin = new ObjectInputStream(bin);
		MessageProtocol mp = (MessageProtocol) oin.readObject();
		return (MessageDTO)mp.getMessage();
	}

	@Override
	public InputStream validateMessage(Object obj) throws ProtocolException {
		if (!(obj instanceof InputStream)) {
			// A null obj throws NullPointerException here instead; handle catches both.
			logger.error("The StreamResponseProtocol handler expects an InputStream message but received {}.", obj.getClass().getName());
			throw new ProtocolException("Invalid message type for protocol handler.");
		}
		return (InputStream) obj;
	}

}
