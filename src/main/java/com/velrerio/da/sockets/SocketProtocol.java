/*
 * Strategy sent with each message; handle turns a payload and identity into the result.
 */
package com.velrerio.da.sockets;

import com.velrerio.da.auth.Identity;
import com.velrerio.da.protocol.ProtocolException;

import java.io.Serializable;

public interface SocketProtocol extends Serializable {
    public Object handle(Object object, Identity id);
    public <T> T validateMessage(Object object) throws ProtocolException;
}
