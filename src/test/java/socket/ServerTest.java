/*
 * Tests the socket Server by opening it on port 0, so the system picks a free port, then sending
 * lines through EchoExample.ask and checking the replies, the status values and the error
 * messages. The answer helper builds the handler Code the tests share. Each test makes its own
 * Server and closes it, so its port is freed. The class-level timeout stops any test that runs
 * longer than ten seconds.
 */
package socket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static socket.EchoExample.ask;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(10)
class ServerTest {

	/**
	 * a server Code that answers the line it reads with reply's result
	 */
	static Code answer(Function<String, String> reply) {
		return socket -> {
			try {
				// Handles exactly one line per connection. The writer flushes on println, so the
				// reply is sent before the handler returns.
				EchoExample.writer(socket).println(reply.apply(EchoExample.reader(socket).readLine()));
			} catch (IOException e) {
				throw new SocketException(e);
			}
		};
	}

	@Test
	void openAndConnect() {
		try (Server server = new Server()) {
			Server.ConnectionInfo info = server.open(0, 1, answer(line -> "got " + line));
			assertEquals("got ping", ask(info.getPort(), "ping"));
		}
	}

	@Test
	void clientLimitServesClientsAtOnce() throws Exception {
		// Each handler counts down and then waits for the other. A reply ends in "true" only if
		// both handlers run at the same time, so "b" comes back as "b true" only with a client
		// limit of two.
		CountDownLatch bothIn = new CountDownLatch(2);
		try (Server server = new Server()) {
			int port = server.open(0, 2, answer(line -> {
				bothIn.countDown();
				try {
					return line + " " + bothIn.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new SocketException(e);
				}
			})).getPort();
			// The first client runs on another thread, so the main thread can send "b" while the
			// handler for "a" is still waiting.
			CompletableFuture<String> first = CompletableFuture.supplyAsync(() -> ask(port, "a"));
			assertEquals("b true", ask(port, "b"));
			assertEquals("a true", first.get());
		}
	}

	@Test
	void closeStopsAndReopens() throws Exception {
		CountDownLatch serving = new CountDownLatch(1);
		Server server = new Server();
		int port = server.open(0, 1, socket -> {
			serving.countDown();
			answer(line -> line).execute(socket);
		}).getPort();
		assertEquals(Server.Status.STARTED, server.getStatus());
		// the only pool thread serves this client, so no accept is pending when close runs
		try (Socket first = new Socket("localhost", port)) {
			serving.await();
			server.close();
		}
		assertEquals(Server.Status.STOPPED, server.getStatus());
		// Nothing listens on the old port after close, so the connection attempt throws.
		assertThrows(SocketException.class, () -> ask(port, "late"));

		int again = server.open(0, 1, answer(line -> line)).getPort();
		assertEquals("again", ask(again, "again"));
		server.close();
	}

	@Test
	void errors() throws IOException {
		Server server = new Server();
		assertEquals("No socket connection open",
		  assertThrows(SocketException.class, server::close).getMessage());

		int port;
		// Holding this socket keeps its port bound, so the server's open on the same port must
		// fail.
		try (ServerSocket busy = new ServerSocket(0)) {
			port = busy.getLocalPort();
			assertThrows(SocketException.class, () -> server.open(port, 1, answer(line -> line)));
		}
		// The busy socket is closed by now, so no one accepts on the port.
		assertThrows(SocketException.class, () -> ask(port, "nobody"));

		// after a failed bind the same server opens again
		server.open(0, 1, answer(line -> line));
		// A second open without a close in between is rejected with this message.
		assertEquals("Socket is already open", assertThrows(SocketException.class,
		  () -> server.open(0, 1, answer(line -> line))).getMessage());
		server.close();
	}
}
