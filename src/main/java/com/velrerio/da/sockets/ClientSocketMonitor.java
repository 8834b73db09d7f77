/*
 * Registry of open connectors keyed by local port, backed by one static map, so every
 * ClientSocketMonitor instance sees the same entries.
 */
package com.velrerio.da.sockets;

import com.velrerio.da.sockets.client.SocketConnector;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClientSocketMonitor {
    private static final ConcurrentHashMap<Integer, SocketConnector> connectedClients = new ConcurrentHashMap<>();

    public void monitor(final SocketConnector clientSocket, final boolean doMonitor) {
        // The lock orders registrations and removals among themselves; reads through get and
        // entrySet do not take it.
        synchronized (connectedClients) {
            if (doMonitor) {
                // A second connector with the same local port replaces the first one's entry.
                connectedClients.put(clientSocket.getLocalPort(), clientSocket);
            }
            else {
                connectedClients.remove(clientSocket.getLocalPort());
            }
        }
    }

    public SocketConnector getClientSocket(final int id) {
        return connectedClients.get(id);
    }

    /**
     * Linear scan that returns the live map entry for the port, or null when none matches.
     */
    public Map.Entry<Integer, SocketConnector> getEntry(final int id) {
        Map.Entry<Integer, SocketConnector> active = null;
        for (final Map.Entry<Integer, SocketConnector> entry : connectedClients.entrySet()) {
            if (entry.getKey() == id) {
                active = entry;
                break;
            }
        }
        return active;
    }
}
