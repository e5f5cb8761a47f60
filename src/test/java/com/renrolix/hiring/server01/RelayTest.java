/*
 * Runs both relay servers and the client helper end to end over loopback sockets. startServers
 * launches the two servers once, before any test, and waits until each port accepts a connection.
 * The tests then use them in two ways: through Peer, a line-based socket wrapper, or through the
 * static AbstractMyClient, which each client test sets up with initClient first. Server tests
 * check that a line from one peer reaches the others and that relaying goes on after a peer leaves
 * or stops reading. Client tests check the wire form, line splitting, malformed lines and reads
 * after the connection ends.
 */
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
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ClosedSelectorException;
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
		// The property is set before either server starts so that MyServerNIO picks up NIO_PORT,
		// while MyServer is awaited on 6677.
		System.setProperty("bindPort", "" + NIO_PORT);
		startDaemon(() -> MyServer.main(new String[0]));
		startDaemon(() -> MyServerNIO.main(new String[0]));
		// Each server's main runs on a background thread and may not be listening yet, so both
		// ports are polled before any test runs.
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
			// The rest checks that a and b still exchange lines in both directions once c has
			// gone.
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
			// Unlike the MyServer test, c's copy of "second" is checked here too.
			assertEquals("second", c.receive());
			// end-of-stream from c: the server closes its side, so c reads the end too
			c.socket.shutdownOutput();
			// readLine returns null only at end of stream, so this passes within the 3000 ms
			// timeout only if the server closed its side.
			assertNull(c.receive());
			a.send("third");
			assertEquals("third", b.receive());
		}
	}

	@Test
	void myServerNIODropsAClientThatStopsReadingAndRelaysOn() throws Exception {
		try (Socket stalled = new Socket(); Socket sender = new Socket()) {
			// The stalled client never reads, and its small receive buffer makes the server's
			// writes to it back up early.
			stalled.setReceiveBufferSize(1024);
			stalled.connect(new InetSocketAddress("127.0.0.1", NIO_PORT));
			// a small send buffer makes the bulk writes below end only once the server has read
			// nearly all of them, well after the 1.7 MB that fill the stalled client's buffers here
			sender.setSendBufferSize(1024);
			sender.connect(new InetSocketAddress("127.0.0.1", NIO_PORT));
			// Gives the server time to accept and register both connections before bulk data
			// flows.
			Thread.sleep(300);
			byte[] bulk = ("x".repeat(1000) + "\n").getBytes();
			// The 2000 lines of 1001 bytes each come to about 2 MB; the test fails if the sender
			// cannot finish them within 60 s.
			assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
				for (int i = 0; i < 2000; i++) {
					sender.getOutputStream().write(bulk);
				}
			});
			// If b's reads time out, receive throws rather than looping forever.
			try (Peer b = new Peer(NIO_PORT)) {
				sender.getOutputStream().write("after\n".getBytes());
				// b can join in the middle of a bulk line
				while (!b.receive().equals("after")) {
				}
			}
		}
	}

	@Test
	void myServerNIOWithNonNumericBindPortPrintsItsErrorAndReturns() {
		// The shared System.err is swapped for a buffer and restored in finally so that other
		// tests print normally.
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		System.setProperty("bindPort", "abc");
		try {
			// The timeout shows that main returns on a bad port instead of going on to serve.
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
			// "hello" has 5 characters and type 2, so the peer sees "5:2:hello" relayed as one
			// newline-terminated line.
			assertEquals("5:2:hello", peer.receive());
		}
	}

	@Test
	void clientWithNonNumericPortFallsBackTo6677AndReceives() throws Exception {
		// An unparsable port falls back to 6677, so the client reaches MyServer and gets the
		// peer's line through it.
		initClient("not-a-port");
		try (Peer peer = new Peer(6677)) {
			peer.send("5:2:hello");
			List<MyMessage> messages = AbstractMyClient.readIncomingMessagesWithTimeout(3000);
			assertEquals(1, messages.size());
			// The parsed text keeps its newline, and toString recomputes the length, so the
			// expected form is "6:2:hello\n".
			assertEquals(new MyMessage(2, "hello\n").toString(), messages.get(0).toString());
		}
	}

	@Test
	void clientSplitsLinesThatArriveTogetherAndKeepsColonsInTheText() throws Exception {
		initClient("" + NIO_PORT);
		try (Peer peer = new Peer(NIO_PORT)) {
			// Two full lines and a partial third are flushed at once; the client must split on
			// newlines and hold back "5:4:wor".
			peer.writer.print("5:2:hello\n9:3:at 10:30\n5:4:wor");
			peer.writer.flush();
			Thread.sleep(300);
			List<MyMessage> messages = AbstractMyClient.readIncomingMessagesWithTimeout(3000);
			assertEquals(2, messages.size());
			assertEquals(new MyMessage(2, "hello\n").toString(), messages.get(0).toString());
			// The colons inside "at 10:30" stay in the text; only the first two colons separate
			// the fields.
			assertEquals(new MyMessage(3, "at 10:30\n").toString(), messages.get(1).toString());
			peer.send("ld");
			messages = AbstractMyClient.readIncomingMessagesWithTimeout(3000);
			// The "ld" line completes the held partial line, giving "world\n".
			assertEquals(new MyMessage(4, "world\n").toString(), messages.get(0).toString());
		}
	}

	@Test
	void clientReadsMalformedLinesAsNullEntries() throws Exception {
		initClient("6677");
		try (Peer peer = new Peer(6677)) {
			// Each line either lacks a field or has a non-number for length or type, and each must
			// come back as a single null entry.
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
		// Binding port 0 and then closing the socket leaves a port with nothing listening, so init
		// must fail.
		try (ServerSocket serverSocket = new ServerSocket(0)) {
			freePort = serverSocket.getLocalPort();
		}
		assertThrows(Exception.class, () -> initClient("" + freePort));
	}

	@Test
	void clientReadAfterTheServerClosedThrowsInsteadOfBlocking() throws Exception {
		try (ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			initClient("" + serverSocket.getLocalPort());
			// The server side closes right after accepting, so the client's next read sees end of
			// stream.
			serverSocket.accept().close();
			assertTimeoutPreemptively(Duration.ofSeconds(5), () -> AbstractMyClient.readIncomingMessagesSurely());
			// The second read throws ClosedSelectorException, which shows the client closed its
			// selector after the first read met the end.
			assertThrows(ClosedSelectorException.class, () -> assertTimeoutPreemptively(Duration.ofSeconds(5),
					() -> AbstractMyClient.readIncomingMessagesSurely()));
		}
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
		// Up to 51 attempts, 100 ms apart (about 5 s); the last failure is rethrown.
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
			// With this timeout, receive throws SocketTimeoutException instead of blocking
			// forever.
			socket.setSoTimeout(3000);
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			writer = new PrintWriter(socket.getOutputStream(), true);
			Thread.sleep(300);
		}

		void send(String line) {
			// Appending "\n" sends a newline on any platform; the flush is needed because
			// PrintWriter's autoflush acts only on println.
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
