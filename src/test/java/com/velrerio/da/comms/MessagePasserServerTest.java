/*
 * Each test runs over loopback against a SocketListener started on a free port, with a
 * MessagePasser pointed at it, and shuts the listener down afterwards. Requests go out as DTOs
 * whose protocol the server applies, and replies come back as a DTO, a plain object or a stream.
 * Other tests drive ClientSocket directly, against the listener or a fake peer, or write raw
 * serialized objects to the listener, to check that bad input on either side yields an
 * ExceptionDTO.
 */
package com.velrerio.da.comms;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velrerio.da.auth.Identity;
import com.velrerio.da.protocol.MessageProtocol;
import com.velrerio.da.protocol.ProtocolException;
import com.velrerio.da.protocol.SimpleMessageProtocol;
import com.velrerio.da.protocol.StreamResponseProtocol;
import com.velrerio.da.sockets.ClientSocket;
import com.velrerio.da.sockets.SocketListener;
import com.velrerio.da.sockets.SocketProtocol;
import com.velrerio.da.sockets.client.ExceptionDTO;
import com.velrerio.da.sockets.client.MessageDTO;
import com.velrerio.da.sockets.client.StreamDTO;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs over loopback: a started SocketListener served through MessagePasser and ClientSocket.
 */
public class MessagePasserServerTest {

	/** A caller's DTO: a text, and the protocol that the server runs on it. */
	static class TextDTO implements MessageDTO {
		private static final long serialVersionUID = 1L;
		final String text;
		/**
		 * Returned by getProtocol; the ClientSocket tests pass null because they wrap the DTO in a
		 * MessageProtocol themselves.
		 */
		final SocketProtocol protocol;

		TextDTO(String text, SocketProtocol protocol) {
			this.text = text;
			this.protocol = protocol;
		}

		@Override
		public SocketProtocol getProtocol() {
			return protocol;
		}
	}

	/** Answers with the text alone, a Serializable that is not a DTO. */
	static class TextProtocol extends SimpleMessageProtocol {
		private static final long serialVersionUID = 1L;

		@Override
		public Object handle(Object obj, Identity identity) {
			// The reply is a String, so readResponse hands back the bare text rather than a DTO.
			return ((TextDTO) obj).text;
		}
	}

	/** Answers with the text's bytes as a stream. */
	static class BytesProtocol extends SimpleMessageProtocol {
		private static final long serialVersionUID = 1L;

		@Override
		public Object handle(Object obj, Identity identity) {
			return new ByteArrayInputStream(((TextDTO) obj).text.getBytes(UTF_8));
		}
	}

	/**
	 * JUnit 4 builds a new instance for each test, so every test starts its own listener.
	 */
	private final SocketListener listener = new SocketListener();
	private MessagePasser<Object> passer;
	private int port;

	@Before
	public void setUp() throws Exception {
		// Binding port 0 lets the system pick a free port, which is released at once so the
		// listener can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Properties props = new Properties();
		props.setProperty(SocketListener.HOST_KEY, "127.0.0.1");
		props.setProperty(SocketListener.PORT_KEY, String.valueOf(port));
		listener.setEnvironment(props);
		listener.start();
		// The isAlive check ends the wait if the listener thread dies before binding.
		while (listener.isAlive() && !listener.getName().startsWith("SocketServer")) {
			Thread.sleep(10); // the listener names itself once its socket is bound
		}
		passer = new MessagePasser<>(new PeerService() {
			public String getName() { return "socketconnector"; }
			public Type getType() { return Type.scanner; }
			public String getHost() { return "127.0.0.1"; }
			public int getPort() { return port; }
			public boolean isAvailable() { return true; }
		}, () -> "loopback");
	}

	@After
	public void tearDown() {
		listener.shutdown();
		// connectedClients is static, so clearing it keeps one test's clients out of the next.
		MessagePasser.connectedClients.clear();
	}

	@Test
	public void testRequestAndReply() throws Exception {
		passer.init();
		// SimpleMessageProtocol hands the request DTO back, so the reply carries the same text.
		TextDTO reply = (TextDTO) passer.getResponse(new TextDTO("hello", new SimpleMessageProtocol()));
		assertEquals("hello", reply.text);
	}

	@Test
	public void testSecondInitClosesTheEarlierSocket() throws Exception {
		passer.init();
		// The first client is kept so the test can check that the second init closes it.
		ClientSocket first = passer.client;
		passer.init();
		assertTrue(first.isClosed());
	}

	@Test
	public void testStreamedReply() throws Exception {
		passer.init();
		// The second argument asks for the reply as a stream, giving a StreamDTO whose stream
		// holds the bytes BytesProtocol produced.
		StreamDTO reply = (StreamDTO) passer.getResponse(new TextDTO("streamed bytes", new BytesProtocol()), new StreamResponseProtocol());
		try (InputStream in = reply.getInputStream()) {
			assertEquals("streamed bytes", new String(in.readAllBytes(), UTF_8));
		}
	}

	@Test
	public void testClientSocketSendsOnlyMessageProtocols() throws Exception {
		ClientSocket client = new ClientSocket("127.0.0.1", port);
		client.connect();
		try {
			// A bare String is refused with ProtocolException; the send that follows shows the
			// connection still works.
			client.send("not a MessageProtocol");
			fail("ProtocolException expected");
		} catch (ProtocolException e) {
			// the socket stays usable
		}
		// The request is wrapped by hand with TextProtocol, so the DTO's own null protocol is
		// never consulted.
		client.send(new MessageProtocol(new TextProtocol(), new TextDTO("plain", null)));
		assertEquals("plain", client.readResponse());
		client.close();
	}

	@Test
	public void testClientSocketAnswersBadRepliesWithExceptionDTO() throws Exception {
		// A backlog of 2 queues both client connections, so connect returns before accept is
		// called.
		try (ServerSocket peer = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
			ClientSocket foreign = new ClientSocket("127.0.0.1", peer.getLocalPort());
			foreign.connect();
			try (Socket socket = peer.accept()) { // a reply that names a protocol for the client to run
				// The reply names a protocol for the client to run, which ClientSocket answers
				// with an ExceptionDTO instead.
				new ObjectOutputStream(socket.getOutputStream()).writeObject(new MessageProtocol(new TextProtocol(), new TextDTO("ran", null)));
				assertTrue(foreign.readResponse() instanceof ExceptionDTO);
			}
			ClientSocket unanswered = new ClientSocket("127.0.0.1", peer.getLocalPort());
			unanswered.connect();
			// Closing at once leaves the client with end of stream instead of a reply.
			peer.accept().close(); // closed before the reply
			assertTrue(unanswered.readResponse() instanceof ExceptionDTO);
		}
	}

	@Test
	public void testUnreadableRequestIsAnsweredWithExceptionDTO() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			// A String is not a MessageProtocol, so the listener answers with a MessageProtocol
			// whose message is an ExceptionDTO.
			new ObjectOutputStream(socket.getOutputStream()).writeObject("not a MessageProtocol");
			MessageProtocol reply = (MessageProtocol) new ObjectInputStream(socket.getInputStream()).readObject();
			assertTrue(reply.getMessage() instanceof ExceptionDTO);
		}
	}

	@Test(expected = SocketException.class)
	public void testNoConnectionAfterShutdown() throws Exception {
		listener.shutdown();
		// join waits up to 5000 ms for the listener to stop, so nothing accepts when init connects
		// and a SocketException follows.
		listener.join(5000); // until the listener stops accepting
		passer.init();
	}
}
