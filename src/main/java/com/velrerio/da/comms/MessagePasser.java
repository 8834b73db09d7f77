package com.velrerio.da.comms;

import com.velrerio.da.auth.Identity;
import com.velrerio.da.protocol.MessageProtocol;
import com.velrerio.da.protocol.ProtocolException;
import com.velrerio.da.sockets.ClientSocket;
import com.velrerio.da.sockets.ClientSocketMonitor;
import com.velrerio.da.sockets.SocketProtocol;
import com.velrerio.da.sockets.client.MessageDTO;
import com.velrerio.da.sockets.client.SocketConnector;
import com.velrerio.da.sockets.client.StreamDTO;

import java.io.IOException;
import java.net.SocketException;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles the actual work of sending and receiving messages between
 * system components.  It keeps track of one connection per identity and
 * provides a method for sending messages.
 *
 * @param <T> the type of object returned as the response object
 */
public class MessagePasser<T> {

	private final Logger logger = LoggerFactory.getLogger(MessagePasser.class);

	/**
	 * Shared by every passer in the JVM: maps an identity name to the local port of its current
	 * socket, so each name has at most one tracked connection.
	 */
	static final ConcurrentHashMap<String, Integer> connectedClients = new ConcurrentHashMap<>();
	private static final ClientSocketMonitor clientMonitor = new ClientSocketMonitor();
	private final Identity identity;

	ClientSocket client;
	String scannerHost;
	Integer scannerPort;

	/**
	 * Creates an instance of the message passer which will eventually be used
	 * to send messages to the system scanner.
	 *
	 * @param service the service to which to send messages
	 *
	 * @param ident the identity of the user sending the message
	 */
	public MessagePasser(PeerService service, Identity ident) {
		this.scannerHost = service.getHost();
		this.scannerPort = service.getPort();
		this.identity = ident;
	}

	/**
	 * Builds the client socket for use in sending messages.
	 *
	 * @throws SocketException if the connection cannot be established
	 */
	public void init() throws SocketException {
		// Drops any connection already registered under this identity before the new socket's port
		// replaces the entry.
		closeActiveConnection();
		client = new ClientSocket(scannerHost, scannerPort);
		client.connect();
		if (client.isConnected()) {
			synchronized (connectedClients) {
				// This local port is the key closeActiveConnection later gives to the monitor to
				// find the socket.
				connectedClients.put(identity.getName(), client.getLocalPort());
			}
		} else {
			// The old entry was already removed above, so after this failure isConnected returns
			// false.
			throw new SocketException("Failed to connect to the system scanner.  Is it running?\nConnecting to "
					+ scannerHost + " on port " + scannerPort);
		}
	}

	/**
	 * Terminates any active connections that may be open due to the user
	 * of this component.
	 */
	void closeActiveConnection() {
		Integer clientPort = connectedClients.get(identity.getName());
		if (clientPort != null) {
			// May be null if the monitor no longer tracks this port; the map entry is removed
			// either way.
			SocketConnector client = clientMonitor.getClientSocket(clientPort);
			if (client != null) {
				client.close();
				logger.info("Terminating active connection ({}, associated with client {}).", client.getRemoteSocketAddress(), identity.getName());
			}
			synchronized (connectedClients) {
				connectedClients.remove(identity.getName());
			}
		}
	}

	/**
	 * Gets the response from the server.
	 *
	 * @param message the message to send
	 * @return the response from the server
	 *
	 * @throws IOException if a network issue occur while sending the message or if the
	 * connection hasn't been initialized.
	 *
	 * @throws ProtocolException if the message response fails to be parsed by the
	 * protocol handler for the server response
	 */
	public T getResponse(MessageDTO message) throws IOException, ProtocolException {
		return getResponse(message, null);
	}

	/**
	 * Gets the response from the server and hands the response to the specified
	 * protocol handler.
	 *
	 * @param message the message to send
	 * @param protocol the protocol handler used to read the response
	 * @return the response from the server
	 *
	 * @throws IOException if a network issue occur while sending the message or if the
	 * connection hasn't been initialized.
	 *
	 * @throws ProtocolException if the message response fails to be parsed by the
	 * protocol handler for the server response
	 */
	public T getResponse(MessageDTO message, SocketProtocol protocol) throws IOException, ProtocolException {
		if (!isConnected()) {
			throw new IOException("Client socket is not connected.");
		}
		MessageProtocol mp = new MessageProtocol(message.getProtocol(), message);
		// The envelope carries the sender's identity alongside the message and the requested
		// socket protocol.
		mp.setIdentity(identity);
		client.send(mp);
		@SuppressWarnings("unchecked")
		T response = (T) client.readResponse(protocol);
		if (!(response instanceof StreamDTO)) {
			//Close the socket. For streaming, the socket will be closed after the user finishes
			//consuming the stream.
			client.close();
		}
		return response;
	}

	/**
	 * Returns true if the message passer has an active connection.  This does
	 * not fully test whether the connection is connected.
	 *
	 * @return true if the message passer has an active connection, otherwise false.
	 */
	public boolean isConnected() {
		// True once init has succeeded and the name still has a map entry, even if that entry was
		// written by another passer with the same identity name.
		return client != null && connectedClients.get(identity.getName()) != null;
	}

}
