package com.renrolix.hiring.server01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Both servers are started once, from their main methods, on daemon threads: MyServer on 6677 and
 * MyServerNIO on NIO_PORT. Peers are plain sockets on 127.0.0.1.
 */
public class RelayTest {

	private static final int NIO_PORT = 16677;

	@BeforeAll
	static void startServers() throws Exception {
		System.setProperty("bindPort", "" + NIO_PORT);
		startDaemon(() -> MyServer.main(new String[0]));
		startDaemon(() -> MyServerNIO.main(new String[0]));
		waitForListener(6677);
		waitForListener(NIO_PORT);
	}

	@Test
	void myServerRelaysToOthersAndSurvivesADeparture() throws Exception {
		try (Peer a = new Peer(6677); Peer b = new Peer(6677); Peer c = new Peer(6677)) {
			a.send("first");
			assertEquals("first", b.receive());
			assertEquals("first", c.receive());
			b.send("second");
			// "first" would come before this if the sender got its own line back
			assertEquals("second", a.receive());
			c.close();
			a.send("third");
			assertEquals("third", b.receive());
			b.send("fourth");
			assertEquals("fourth", a.receive());
		}
	}

	@Test
	void myServerNIORelaysOnBindPortAndDropsADepartedClient() throws Exception {
		try (Peer a = new Peer(NIO_PORT); Peer b = new Peer(NIO_PORT); Peer c = new Peer(NIO_PORT)) {
			a.send("first");
			assertEquals("first", b.receive());
			assertEquals("first", c.receive());
			b.send("second");
			assertEquals("second", a.receive());
			assertEquals("second", c.receive());
			// end-of-stream from c: the server closes its side, so c reads the end too
			c.socket.shutdownOutput();
			assertNull(c.receive());
			a.send("third");
			assertEquals("third", b.receive());
		}
	}

	@Test
	void myServerNIOWithNonNumericBindPortPrintsItsErrorAndReturns() {
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		System.setProperty("bindPort", "abc");
		try {
			assertTimeoutPreemptively(Duration.ofSeconds(5), () -> MyServerNIO.main(new String[0]));
		} finally {
			System.setErr(err);
			System.setProperty("bindPort", "" + NIO_PORT);
		}
		assertTrue(captured.toString().contains("not a valid int: abc"));
	}

	@Test
	void clientConnectsToTheGivenPortAndSendsOneLine() throws Exception {
		initClient("" + NIO_PORT);
		try (Peer peer = new Peer(NIO_PORT)) {
			AbstractMyClient.writeMessage(new MyMessage(2, "hello"));
			assertEquals("5:2:hello", peer.receive());
		}
	}

	@Test
	void clientWithNonNumericPortFallsBackTo6677AndReceives() throws Exception {
		initClient("not-a-port");
		try (Peer peer = new Peer(6677)) {
			peer.send("5:2:hello");
			List<MyMessage> messages = AbstractMyClient.readIncomingMessagesWithTimeout(3000);
			assertEquals(1, messages.size());
			assertEquals(new MyMessage(2, "hello\n").toString(), messages.get(0).toString());
		}
	}

	@Test
	void clientReadsMalformedLinesAsNullEntries() throws Exception {
		initClient("6677");
		try (Peer peer = new Peer(6677)) {
			for (String line : new String[] { "5:hello", "x:2:hello", "5:y:hello" }) {
				peer.send(line);
				List<MyMessage> messages = assertTimeoutPreemptively(Duration.ofSeconds(5),
						() -> AbstractMyClient.readIncomingMessagesSurely());
				assertEquals(1, messages.size(), line);
				assertNull(messages.get(0), line);
			}
		}
	}

	@Test
	void clientInitThrowsWhenNothingListens() throws Exception {
		int freePort;
		try (ServerSocket serverSocket = new ServerSocket(0)) {
			freePort = serverSocket.getLocalPort();
		}
		assertThrows(Exception.class, () -> initClient("" + freePort));
	}

	private static void initClient(String port) throws Exception {
		Properties properties = new Properties();
		properties.setProperty(AbstractMyClient.PROP_HOSTNAME, "127.0.0.1");
		properties.setProperty(AbstractMyClient.PROP_PORT, port);
		AbstractMyClient.init(properties);
	}

	private static void startDaemon(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}

	private static void waitForListener(int port) throws Exception {
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				if (i == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	/**
	 * A plain socket client. Every read is bounded by a socket timeout, and the constructor gives
	 * the server time to accept and register the connection.
	 */
	private static class Peer implements AutoCloseable {
		final Socket socket;
		final BufferedReader reader;
		final PrintWriter writer;

		Peer(int port) throws Exception {
			socket = new Socket("127.0.0.1", port);
			socket.setSoTimeout(3000);
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			writer = new PrintWriter(socket.getOutputStream(), true);
			Thread.sleep(300);
		}

		void send(String line) {
			writer.print(line + "\n");
			writer.flush();
		}

		String receive() throws Exception {
			return reader.readLine();
		}

		@Override
		public void close() throws Exception {
			socket.close();
		}
	}
}
