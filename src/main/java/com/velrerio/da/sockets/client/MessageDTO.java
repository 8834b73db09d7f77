/*
 * Socket messages must be serializable and name the SocketProtocol that goes with them.
 */
package com.velrerio.da.sockets.client;

import com.velrerio.da.sockets.SocketProtocol;

import java.io.Serializable;

/**
 * 
 * Interface for sockets message
 * 
 */
public interface MessageDTO extends Serializable{

	SocketProtocol getProtocol();
}
