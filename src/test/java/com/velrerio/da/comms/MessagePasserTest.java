/*
 * Exercises MessagePasser with PowerMock and EasyMock, preparing MessagePasser so that the
 * ClientSocket and MessageProtocol objects it builds with new can be intercepted through
 * expectNew. Each test builds a passer from a replayed service mock, records the socket calls it
 * expects, replays, runs one method and then verifies. Because connectedClients is static, several
 * tests seed it by hand to pose as an existing connection, and tearDown empties it after each test
 * so entries do not carry over.
 */
package com.velrerio.da.comms;

import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.isA;
import static org.easymock.EasyMock.isNull;
import static org.powermock.api.easymock.PowerMock.createNiceMockAndExpectNew;
import static org.powermock.api.easymock.PowerMock.expectNew;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;

import com.velrerio.da.auth.Identity;
import com.velrerio.da.protocol.MessageProtocol;
import com.velrerio.da.protocol.ProtocolException;
import com.velrerio.da.protocol.SimpleMessageProtocol;
import com.velrerio.da.protocol.StreamResponseProtocol;
import com.velrerio.da.sockets.ClientSocket;
import com.velrerio.da.sockets.ClientSocketMonitor;
import com.velrerio.da.sockets.SocketProtocol;
import com.velrerio.da.sockets.client.MessageDTO;
import com.velrerio.da.sockets.client.SocketConnector;
import com.velrerio.da.sockets.client.StreamDTO;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import org.powermock.reflect.Whitebox;

@RunWith(PowerMockRunner.class)
@PrepareForTest(MessagePasser.class)
public class MessagePasserTest {

	private PeerService mockSrv;
	private Identity ident;
	private String host    = "host";
	/**
	 * 54321 serves both as the service port and as the local port stored in connectedClients, so
	 * the seeded map entries and the monitor lookup all use one number.
	 */
	private int    port    = 54321;

	@Before
	public void setUp() throws Exception {
		// Fixed identity whose only meaningful value is the name "testuser", which MessagePasser
		// uses as its key in connectedClients; the other members return null or do nothing.
		ident = new Identity() {
			public String getId() {
				return null;
			}
			@Override
			public String getName() {
				return "testuser";
			}
			public void setName(String name) {}
			public String getSidString() {
				return null;
			}
			public void setSidString(String sidString) {}
			public List<String> getGroups() {
				return null;
			}
			public void addGroup(String group) {}
		};
		// Each expectation allows exactly one call, matching the constructor's single read of host
		// and port; replayAll below puts the service in replay state before any test constructs a
		// passer.
		mockSrv = PowerMock.createMock(PeerService.class);
		expect(mockSrv.getHost()).andReturn(host);
		expect(mockSrv.getPort()).andReturn(port);
		replayAll();
	}

	@After
	public void tearDown() {
		// The map is static and shared by every passer, so an entry left by one test would change
		// what isConnected or closeActiveConnection do in the next.
		MessagePasser.connectedClients.clear();
	}

	@Test
	public final void testInit() throws Exception {
		// Strict partial mock: only closeActiveConnection is mocked, so init runs for real and
		// must call it first, as recorded on the next line, while the real constructor still reads
		// mockSrv.
		MessagePasser<?> passer = PowerMock.createStrictPartialMock(MessagePasser.class, new String[]{"closeActiveConnection"}, mockSrv, ident);
		passer.closeActiveConnection();
		ClientSocket mockClient = PowerMock.createMock(ClientSocket.class);
		// Intercepts the ClientSocket that init constructs, matching on the host and port the
		// constructor copied from mockSrv.
		expectNew(ClientSocket.class, passer.scannerHost, passer.scannerPort).andReturn(mockClient);
		mockClient.connect();
		expect(mockClient.isConnected()).andReturn(true);
		// The local port returned here becomes the value stored under "testuser" in
		// connectedClients.
		expect(mockClient.getLocalPort()).andReturn(port);
		replayAll();
		passer.init();
		verifyAll();
		// Passes because init left both a non-null client and the map entry, the two conditions
		// isConnected checks.
		Assert.assertTrue("client key not found in active clients map", passer.isConnected());
	}

	/**
	 * init throws SocketException when isConnected reports false, and as a subclass of IOException
	 * it satisfies this expected type.
	 */
	@Test(expected=IOException.class)
	public final void testInitCannotConnectSocketThrowsException() throws Exception {
		MessagePasser<?> passer = PowerMock.createStrictPartialMock(MessagePasser.class, new String[]{"closeActiveConnection"}, mockSrv, ident);
		passer.closeActiveConnection();
		ClientSocket mockClient = PowerMock.createMock(ClientSocket.class);
		expectNew(ClientSocket.class, passer.scannerHost, passer.scannerPort).andReturn(mockClient);
		mockClient.connect();
		expect(mockClient.isConnected()).andReturn(false);
		replayAll();
		passer.init();
		verifyAll();
		Assert.assertFalse("client key not found in active clients map", passer.isConnected());
	}

	/**
	 * If the client identity is contained in the active clients map
	 * then the client will be terminated and the connection released.
	 * @throws Exception
	 */
	@Test
	public void testActiveRequestClosedWhenNewRequestReceived() throws Exception {
		// Seeding the map with port 54321 simulates an earlier connection by the same identity
		// that closeActiveConnection must find and end.
		MessagePasser passer = new MessagePasser<>(mockSrv, ident);
		MessagePasser.connectedClients.put(ident.getName(), port);
		ClientSocketMonitor mockMonitor = createNiceMockAndExpectNew(ClientSocketMonitor.class);
		// clientMonitor is private and static, so Whitebox writes the nice mock into it directly;
		// being static, the replacement is seen by every MessagePasser, not just this one.
		Whitebox.getField(MessagePasser.class, "clientMonitor").set(passer, mockMonitor);
		SocketConnector mockClient = PowerMock.createMock(SocketConnector.class);
		expect(mockMonitor.getClientSocket(port)).andReturn(mockClient);
		mockClient.close();
		// The remote address is read only for the log message, so any value will do, but the
		// default mock still needs the call recorded.
		expect(mockClient.getRemoteSocketAddress()).andReturn("x");
		replayAll();
		passer.closeActiveConnection();
		verifyAll();
		// The map entry has been removed, so isConnected is false; this passer's client was never
		// set either.
		Assert.assertFalse("client connection was not closed", passer.isConnected());
	}

	@Test
	public final void testGetResponse() throws Exception {

		MessagePasser<MessageDTO> passer = new MessagePasser<>(mockSrv, ident);
		MessageDTO message = new MessageDTO() {
			@Override
			public SocketProtocol getProtocol() {
				return new SimpleMessageProtocol();
			}
		};
		ClientSocket mockClient = PowerMock.createMock(ClientSocket.class);
		MessagePasser.connectedClients.put(ident.getName(), port);
		// Seeding the map and setting client directly satisfies both checks in isConnected without
		// calling init.
		passer.client = mockClient;
		MessageProtocol mockMP = PowerMock.createNiceMock(MessageProtocol.class);
		// A nice mock replaces the real MessageProtocol, yet the setIdentity call recorded next is
		// still verified by verifyAll.
		expectNew(MessageProtocol.class, anyObject(SocketProtocol.class), anyObject(MessageDTO.class)).andReturn(mockMP);
		mockMP.setIdentity(ident);
		mockClient.send(isA(MessageProtocol.class));
		MessageDTO mockResponse = PowerMock.createMock(MessageDTO.class);
		// The one-argument getResponse hands a null protocol on to readResponse, hence the isNull
		// matcher.
		expect(mockClient.readResponse((SocketProtocol)isNull())).andReturn(mockResponse);
		// The response is a plain MessageDTO rather than a StreamDTO, so getResponse must close
		// the socket, and verifyAll fails if it does not.
		mockClient.close();
		replayAll();
		MessageDTO response = passer.getResponse(message);
		verifyAll();
		Assert.assertNotNull("response was null.", response);
	}

	@Test(expected=IOException.class)
	public final void testCallGetResponseBeforeInitThrowsException() throws IOException, ProtocolException {
		MessagePasser<MessageDTO> passer = new MessagePasser<>(mockSrv, ident);
		MessageDTO message = new MessageDTO() {
			@Override
			public SocketProtocol getProtocol() {
				return new SimpleMessageProtocol();
			}
		};
		// The identity has a map entry but this passer's client is null, so isConnected is false
		// and getResponse throws IOException before sending anything.
		MessagePasser.connectedClients.put(ident.getName(), port); // another passer of the same identity connected
		MessageDTO response = passer.getResponse(message);
		Assert.assertNull("response was null.", response);
	}

	@Test
	public final void testGetResponseAsStream() throws Exception {
		MessageDTO message = new MessageDTO() {
			@Override
			public SocketProtocol getProtocol() {
				return new StreamResponseProtocol();
			}
		};
		// Only isConnected is mocked, letting getResponse run for real without init having been
		// called.
		MessagePasser<MessageDTO> passer = PowerMock.createStrictPartialMock(MessagePasser.class, new String[]{"isConnected"}, mockSrv, ident);
		ClientSocket mockClient = PowerMock.createMock(ClientSocket.class);
		Whitebox.setInternalState(passer, ClientSocket.class, mockClient);
		expect(passer.isConnected()).andReturn(true);
		// Being a nice mock, it accepts the setIdentity call that this test does not record.
		MessageProtocol mockMP = PowerMock.createNiceMock(MessageProtocol.class);
		expectNew(MessageProtocol.class, anyObject(SocketProtocol.class), anyObject(MessageDTO.class)).andReturn(mockMP);
		mockClient.send(isA(MessageProtocol.class));
		StreamDTO mockResponse = PowerMock.createMock(StreamDTO.class);
		// With a StreamDTO response the socket stays open for the caller; since no close is
		// recorded on this default mock, a call to close would fail the test.
		expect(mockClient.readResponse((SocketProtocol)isA(SocketProtocol.class))).andReturn(mockResponse);
		replayAll();
		MessageDTO response = passer.getResponse(message, new StreamResponseProtocol());
		verifyAll();
		Assert.assertNotNull("response was null.", response);
	}

}
