/*
 * Handles one accepted connection on its own thread: run reads one MessageProtocol request, runs
 * the protocol that the request names through handleMessage, writes the result back, and then
 * closes. It reuses ClientSocket's fields and reading code and overrides send to wrap replies.
 * MessageDTO goes out under SimpleMessageProtocol, other Serializable objects under
 * SerializedObjectProtocol, and an InputStream as raw bytes.
 */
package com.velrerio.da.sockets;

import com.velrerio.da.protocol.MessageProtocol;
import com.velrerio.da.protocol.ProtocolException;
import com.velrerio.da.protocol.SerializedObjectProtocol;
import com.velrerio.da.protocol.SimpleMessageProtocol;
import com.velrerio.da.sockets.client.ExceptionDTO;
import com.velrerio.da.sockets.client.MessageDTO;
import com.velrerio.da.sockets.client.SocketConnector;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.Arrays;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerSocketHandler extends ClientSocket implements Runnable, SocketConnector {

    private final Logger logger = LoggerFactory.getLogger(ServerSocketHandler.class);

    public ServerSocketHandler(final Socket socket) throws IOException {
        super(socket.getInetAddress().getHostAddress(), socket.getPort());
        // Swaps in the accepted socket before registering, so the monitor key is this socket's
        // local port, which for an accepted socket is the listener's port.
        this.socket = socket;
        // connect is never called for an accepted socket, so registration happens here.
        clientMonitor.monitor(this, true);
        logger.info("Opening socket handler for incoming connection: " + socket.getRemoteSocketAddress());
    }

    @Override
    public void run() {
        processInput();
        close();
    }

    private void processInput() {
        try {
            processMessage();
            final Object results = handleMessage();
            send(results);
        }
        catch (final ProtocolException e) {
            try {
                // If sending the error reply fails as well, that failure is dropped and run still
                // closes the socket.
                send(new ExceptionDTO(e));
            }
            catch (final ProtocolException e1) {}
        }
    }

    @Override
    public void send(final Object object) throws ProtocolException {
        try {
        	Objects.requireNonNull(object);
            if (object instanceof Serializable) {
                SocketProtocol responseProtocol;
                if (object instanceof MessageDTO) {
                    // These two protocol classes are exactly the ones ClientSocket.readResponse
                    // accepts in a reply.
                    responseProtocol = new SimpleMessageProtocol();
                } else {
                    responseProtocol = new SerializedObjectProtocol();
                }
                final MessageProtocol mp = new MessageProtocol(responseProtocol, (Serializable)object);
                // Echoes the identity read from the request.
                mp.setIdentity(identity);
                final ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
                out.writeObject(mp);
            }
            else if (object instanceof InputStream) {
                sendFileStream((InputStream)object);
            }
            else {
                throw new ProtocolException("Unsupported type: " + object.getClass().getCanonicalName());
            }
        }
        catch (final IOException e) {
            throw new ProtocolException("Exception thrown while writing back to the socket (probably closed by the client): "
                    + e.getMessage());
        } catch(NullPointerException e) {
        	// A null result fails requireNonNull and ends the connection without any reply.
        	close();
        }
    }

    private void sendFileStream(final InputStream is) throws IOException {
        final byte[] buff = new byte[2048];
        int bytesRead;
        while((bytesRead = is.read(buff)) != -1){
        	// Only the filled part is written; for example, a 5000-byte stream goes out as 2048,
        	// 2048 and a 904-byte copy.
        	byte[] read = bytesRead < buff.length ? Arrays.copyOfRange(buff, 0, bytesRead) : buff;
            socket.getOutputStream().write(read);
        }
        socket.getOutputStream().flush();
        // The caller's stream is closed here, but only after every byte has been copied.
        is.close();
    }
}
