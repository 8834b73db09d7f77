/*
 * Client end of a TCP connection that sends serialized MessageProtocol requests and turns each
 * reply into a result through a SocketProtocol. connect opens the socket and registers it with the
 * shared ClientSocketMonitor, and send writes one request. readResponse reads the reply, storing
 * the peer's protocol, identity and payload in fields that handleMessage then passes to
 * protocol.handle. close shuts both directions, closes the socket and unregisters it. Protocol and
 * I/O failures while reading come back as an ExceptionDTO instead of being thrown.
 */
package com.velrerio.da.sockets;

import com.velrerio.da.auth.Identity;
import com.velrerio.da.protocol.MessageProtocol;
import com.velrerio.da.protocol.ProtocolException;
import com.velrerio.da.protocol.SerializedObjectProtocol;
import com.velrerio.da.protocol.SimpleMessageProtocol;
import com.velrerio.da.protocol.StreamResponseProtocol;
import com.velrerio.da.sockets.client.ExceptionDTO;
import com.velrerio.da.sockets.client.SocketConnector;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientSocket implements SocketConnector {

    private final Logger logger = LoggerFactory.getLogger(ClientSocket.class);
    protected final ClientSocketMonitor  clientMonitor;
    protected final String               host;
    protected final int                  port;
    /**
     * Starts as an unconnected Socket; ServerSocketHandler replaces it with an accepted one.
     */
    protected Socket                     socket;
    protected SocketProtocol             protocol;
    protected Serializable               messageToSend;
    /**
     * Either a deserialized payload or, for StreamResponseProtocol, the raw socket input stream.
     */
    protected Object                     messageReceived;
    protected Identity                   identity;

    public ClientSocket(final String host, final int port) throws SocketException {
        this.host = host;
        this.port = port;
        socket = new Socket();
        // Set before connect, because SO_REUSEADDR only takes effect if it is enabled before the
        // socket is bound.
        socket.setReuseAddress(true);
        clientMonitor = new ClientSocketMonitor();
    }

    @Override
    public void connect() {
        try {
            // Blocks with no timeout; failures are only logged, so callers must check isConnected
            // afterwards.
            socket.connect(new InetSocketAddress(host, port));
            // Registered only after a successful connect, keyed by the local port assigned during
            // connect.
            clientMonitor.monitor(this, true);
            logger.debug("Socket connection opened: " + socket.toString());
        }
        catch (final UnknownHostException e) {
            logger.error(e.getMessage());
        }
        catch (final IOException e) {
            logger.error(e.getMessage());
        }
    }

    @Override
    public void send(final Object object) throws IOException, ProtocolException {

        if (object instanceof MessageProtocol) {
            final MessageProtocol mp = (MessageProtocol)object;
            messageToSend = mp.getMessage();
            identity = mp.getIdentity();
            // A new ObjectOutputStream per call writes a fresh stream header, which matches the
            // reader opening a new ObjectInputStream for every message.
            final ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(mp);
        }
        else {
            logger.error("Client sockets only support sending MessageProtocol objects.");
            throw new ProtocolException("Failed to communicate with the System Scanner.  Please contact DA support and provide this error message: Invalid message Type: "
                    + object.getClass().getCanonicalName());
        }
    }

    /**
     * The given protocol only chooses how the reply is read; processMessage then overwrites it
     * with the protocol carried in the reply.
     */
    public Object readResponse(final SocketProtocol protocol) {
        this.protocol = protocol;
        return readResponse();
    }

    public Object readResponse() {
        try {
            if (protocol instanceof StreamResponseProtocol) {
                // The stream is handed to the protocol unread, matching the server's
                // sendFileStream, which writes raw bytes with no MessageProtocol wrapper.
                messageReceived = socket.getInputStream();
            }
            else {
                processMessage();
                // run only the protocols that ServerSocketHandler answers with, not one that the peer chose
                if (protocol.getClass() != SimpleMessageProtocol.class && protocol.getClass() != SerializedObjectProtocol.class) {
                    throw new ProtocolException("Unexpected response protocol: " + protocol.getClass().getName());
                }
            }
            return handleMessage();
        }
        catch (final ProtocolException e) {
            logger.error(e.getMessage());
            // Callers must test the returned object's type, since errors arrive as an
            // ExceptionDTO.
            return new ExceptionDTO(e);
        }
        catch (final IOException e) {
            logger.error(e.getMessage());
            return new ExceptionDTO(new ProtocolException(e));
        }
    }

    public void processMessage() throws ProtocolException {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(socket.getInputStream());
            // Anything that is not a MessageProtocol fails this cast with a ClassCastException,
            // which is caught below.
            final MessageProtocol mp = (MessageProtocol)in.readObject();
            identity = mp.getIdentity();
            protocol = mp.getProtocol();
            messageReceived = mp.getMessage();
        }
        catch (final Exception e) {
            // A non-null stream means the header was read, so the failure came later while reading
            // or casting, and the socket is left open; if the stream could not even be opened, the
            // socket is closed first.
            if (in != null) {
                logger.error(e.getMessage());
                throw new ProtocolException(e);
            }
            close();
            throw new ProtocolException(e);
        }
    }

    @Override
    public void close() {
        // Makes close a no-op on a socket that never connected or is already closed, which also
        // skips the monitor removal.
        if (socket.isConnected() && !socket.isClosed()) {
            logger.debug("Closing socket " + socket.toString());
            try {
                socket.shutdownInput();
                socket.shutdownOutput();
                socket.close();
                // Socket.getLocalPort still returns the bound port after close, so the key used at
                // registration still matches.
                clientMonitor.monitor(this, false);
            }
            catch (final IOException e) {
                logger.error("Error when closing socket.  Cleanup via gc.", e);
            }
        }
    }

    /**
     * Relies on processMessage or readResponse having already set protocol, messageReceived and
     * identity.
     */
    protected Object handleMessage() {
        return protocol.handle(messageReceived, identity);
    }

    @Override
    public boolean isBound() {
        return socket.isBound();
    }

    @Override
    public boolean isConnected() {
        return socket.isConnected();
    }

    @Override
    public boolean isClosed() {
        return socket.isClosed();
    }

    @Override
    public int getRemotePort() {
        return socket.getPort();
    }

    @Override
    public int getLocalPort() {
        return socket.getLocalPort();
    }

    @Override
    public String getRemoteSocketAddress() {
        return socket.getRemoteSocketAddress().toString();
    }
}
