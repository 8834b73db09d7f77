/*
 * Server entry point that reads host, port and backlog settings from a static Properties table,
 * binds a ServerSocket, and runs an accept loop on its own thread that gives each connection a
 * ServerSocketHandler thread. main takes overrides from system properties; setEnvironment must run
 * before start, because run reads the table only once. shutdown sets the stop flag and then closes
 * the server socket, which unblocks accept and ends the loop.
 */
package com.velrerio.da.sockets;

import com.velrerio.da.socketconnector.VersionInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Properties;

import javax.net.ServerSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketListener extends Thread {

    public static final String HOST_KEY               = "host";
    public static final String PORT_KEY               = "port";
    public static final String INITIAL_CAPACITY_KEY   = "initialCapacity";
    public static final String MAX_CONNECTIONS_KEY    = "maxConnections";
    public static final String DEFAULT_HOST           = "0.0.0.0";
    public static final String DEFAULT_PORT           = "8180";
    public static final String DEFAULT_BACKLOG        = "50";
    public static final String DEFAULT_INITIAL_CAPACITY = "1";

    /**
     * Static, so settings pushed through any listener instance apply to all of them.
     */
    private static final Properties PARMS  = new Properties();

    private static final Logger logger = LoggerFactory.getLogger(SocketListener.class);

    private ClientSocketMonitor clientMonitor = new ClientSocketMonitor();

    static {
        // With the defaults, the listener binds the wildcard address, meaning every interface, on
        // port 8180 with a backlog of 1.
        PARMS.put(HOST_KEY, DEFAULT_HOST);
        PARMS.put(PORT_KEY, DEFAULT_PORT);
        PARMS.put(MAX_CONNECTIONS_KEY, DEFAULT_BACKLOG);
        PARMS.put(INITIAL_CAPACITY_KEY, DEFAULT_INITIAL_CAPACITY);

    }
    private ServerSocket serverSocket = null;
    private boolean closeRequested = false;

    /**
     * Starts the listener, configured by the system properties (-Dhost, -Dport, ...).
     */
    public static void main(final String[] args) {
        final SocketListener listener = new SocketListener();
        listener.setEnvironment(System.getProperties());
        listener.start();
    }

    public void setEnvironment(final Properties props) {
        pushProperty(props, HOST_KEY);
        pushProperty(props, PORT_KEY);
        pushProperty(props, MAX_CONNECTIONS_KEY);
        pushProperty(props, INITIAL_CAPACITY_KEY);
    }

    private void pushProperty(final Properties props, final String key) {
        // Keys missing from props keep their current value. Values must be Strings, because run
        // reads them with getProperty, which ignores non-String values.
        if (props.containsKey(key)) {
            PARMS.put(key, props.get(key));
        }
    }

    @Override
    public void run() {
        //Print version information.
        VersionInfo versionInfo = new VersionInfo();
        versionInfo.printVersionInfo();
        logger.info("Starting socket listener.");
        // Despite its key, this value becomes the backlog passed to createServerSocket.
        final int capacity = Integer.parseInt(PARMS.getProperty(INITIAL_CAPACITY_KEY));
        final int port = Integer.parseInt(PARMS.getProperty(PORT_KEY));
        InetAddress ifaddr = null;
        try {
            ifaddr = resolveBindInterface(PARMS.getProperty(HOST_KEY));
        }
        catch (final UnknownHostException e1) {
            logger.error("Failed to resolve host by name \"" + PARMS.getProperty(HOST_KEY) + "\".");
            // Returns without binding, so the thread ends and nothing listens.
            return;
        }

        bind(capacity, port, ifaddr);

        // serverSocket stays null when bind failed, and the failure was already logged there.
        if (serverSocket != null) {
            setName("SocketServer: " + serverSocket.toString());
            acceptConnections(serverSocket);
        }
        else {
            logger.error("Failed to start the socket listener.");
        }
    }

    public static InetAddress resolveBindInterface(final String host) throws UnknownHostException {
        return InetAddress.getByName(host);
    }

    private void bind(final int capacity, final int port, final InetAddress ifaddr) {
        final ServerSocketFactory factory = ServerSocketFactory.getDefault();
        try{
            // Per ServerSocket rules, port 0 picks a free ephemeral port and a backlog of 0 or
            // less uses the implementation default.
            serverSocket = factory.createServerSocket(port, capacity, ifaddr);
            logger.info("{}", serverSocket.toString());
        }
        catch (final IOException e) {
            final String msg = MessageFormat.format("Could not open a socket.  Confirm the properties: {0}", PARMS.entrySet().toString());
            logger.error(msg, e);
        }
    }

    private void acceptConnections(final ServerSocket serverSocket) {
        // The flag is checked only between accepts; a blocked accept is ended by shutdown closing
        // the socket.
        while (!closeRequested) {

            try {
                final Socket socket = serverSocket.accept();
                final ServerSocketHandler clientSocket = new ServerSocketHandler(socket);
                final Thread t = new Thread(clientSocket, "client socket: " + clientSocket.getRemoteSocketAddress());
                // Overrides the name given in the constructor, so every handler thread ends up
                // named ServerSocketHandler.
                t.setName("ServerSocketHandler");
                t.start();
            }
            catch (final SocketException e) {
                // Thrown when the server socket is closed during shutdown.
            }
            catch (final IOException e) {
                logger.error("Failed to accept a client socket.", e);
            }
        }
    }

    public synchronized void shutdown() {
        if ((serverSocket != null) && !serverSocket.isClosed()) {
            logger.info("Shutting down {}", this.getName());
            // Set before close, so that when accept throws its SocketException the loop finds the
            // flag set and exits.
            closeRequested = true;
            try {
                serverSocket.close();
            }
            catch (final IOException e) {
                logger.error("...exception when executing server shutdown.", e);
            }
            logger.info("...closed.  No longer accepting connections.");
        }
    }
    /**
     * The monitor's map is static, so it lists handlers registered by any thread.
     */
    public ClientSocketMonitor getClientSocketMonitor() {
        return clientMonitor;
    }
}
