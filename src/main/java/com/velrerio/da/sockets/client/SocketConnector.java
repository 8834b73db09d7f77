package com.velrerio.da.sockets.client;

import com.velrerio.da.protocol.ProtocolException;

import java.io.IOException;

/**
 * Client end of one socket link: connect creates the socket, send writes messages, close ends it.
 * send accepts any Object, so which types are written or rejected with ProtocolException depends
 * on the implementation.
 */
public interface SocketConnector {

	/**
	 * 
	 * Create and connect a client socket with the server
	 */
	void connect();
	
	/**
	 * Write to the socket all object message
	 * 
	 * @param message to write on the socket
	 */
	void send(Object message) throws IOException, ProtocolException;
	
	/**
	 * Close the client socket
	 */
	void close();
	
	/**
	 * Indicates if the socket is bound.
	 * 
	 * @return indicates if the socket is bound
	 */	
	boolean isBound();

	/**
	 * Indicates if the socket is bound and connected on the file descriptor.
	 * 
	 * @return indicates if the socket is bound and connected on the file descriptor
	 */
	boolean isConnected();
	
	/**
	 * Indicates if the socket is closed on the file descriptor.
	 * 
	 * @return indicates if the socket is closed on the file descriptor
	 */	
	boolean isClosed();
	
	/**
	 * Returns the server port
	 * 
	 * @return the server port
	 */
	int getRemotePort();
	
	/**
	 * Returns the client port
	 * 
	 * @return the client port
	 */	
	int getLocalPort();
	
	/**
	 * Returns the address of the remote end of the socket
	 * 
	 * @return the address of the remote end of the socket
	 */	
	String getRemoteSocketAddress();
}
