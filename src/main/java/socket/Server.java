package socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Server implements AutoCloseable {

	public static class ConnectionInfo {
		private final int port;
		private final InetAddress inetAddress;

		public ConnectionInfo(int port, InetAddress inetAddress) {
			assert port >= 0;
			assert port <= 65535;
			assert inetAddress != null;

			this.port = port;
			this.inetAddress = inetAddress;
		}

		public int getPort() {
			return port;
		}

		public InetAddress getInetAddress() {
			return inetAddress;
		}
	}

	public enum Status {
		STARTED, STARTING, STOPPING, STOPPED
	}

	Logger LOGGER = LoggerFactory.getLogger(Server.class);

	private class Connection implements Runnable {
		private final Code onClientConnect;
		private AtomicReference<Status> status = new AtomicReference<Status>(
		  Status.STOPPED);

		private Connection(Code onClientConnect) {
			assert onClientConnect != null;
			// A Connection may only be built once the pool exists, because run submits to it.
			assert executorService != null;

			this.onClientConnect = onClientConnect;
		}

		@Override
		public void run() {
			// Each task queues its successor before blocking in accept, so accepting continues;
			// the pool of clientLimit threads caps how many tasks run at once.
			status.set(Status.STARTED);

			ServerSocket listener;
			synchronized (Server.this) {
				// close() empties the pool under the same lock; a task it overtook ends here
				if (executorService == null) {
					return;
				}
				assert Server.this.serverSocket != null;

				// accept the next incoming connection
				executorService.execute(new Connection(onClientConnect));
				listener = serverSocket;
			}

			// get the socket
			try (Socket socket = listener.accept();) {
				onClientConnect.execute(socket);
			} catch (java.net.SocketException e) {
				// the server socket does not accept any more incoming connections
				LOGGER.info(e.getMessage());
			} catch (IOException e) {
				throw new SocketException(e);
			} finally {
				// Also reached when close() shuts the server socket and accept throws
				// java.net.SocketException, which is only logged.
				status.set(Status.STOPPED);
			}
		}

		public void waitForStart() {
			// Polls every millisecond; an interrupt is rethrown as the unchecked SocketException.
			while (status.get() != Status.STARTED) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					throw new SocketException(e);
				}
			}
		}
	}

	private ServerSocket serverSocket = null;
	private ExecutorService executorService = null;
	private AtomicReference<Status> status = new AtomicReference<Status>(
	  Status.STOPPED);

	/**
	 * open a socket connection on a given port and keep accepting connection
	 * attempts until <code>close</code> is called.
	 * 
	 * @param portNumber
	 * @param clientLimit
	 * @param onClientConnect
	 * @return the listening info
	 * 
	 * @throws SocketException
	 */
	public ConnectionInfo open(int portNumber, int clientLimit,
	  Code onClientConnect) throws SocketException {
		assert portNumber >= 0;
		assert portNumber <= 65535;
		assert clientLimit > 0;

		// Only a STOPPED server can open; the compare-and-set lets just one concurrent caller win.
		if (status.compareAndSet(Status.STOPPED, Status.STARTING) == false) {
			throw new SocketException("Socket is already open");
		}

		try {
			// clientLimit is both the accept backlog here and the thread-pool size below.
			serverSocket = new ServerSocket(portNumber, clientLimit);
		} catch (IOException e) {
			status.set(Status.STOPPED);
			throw new SocketException(e);
		}

		executorService = Executors.newFixedThreadPool(clientLimit);

		// onClientConnect must be executed by a new thread
		Connection connection = new Connection(onClientConnect);
		executorService.execute(connection);

		connection.waitForStart();

		status.set(Status.STARTED);

		// getLocalPort gives the bound port, so opening with port 0 reports the port the system
		// chose.
		return new ConnectionInfo(serverSocket.getLocalPort(),
		  serverSocket.getInetAddress());
	}

	public Status getStatus() {
		return status.get();
	}

	/**
	 * shuts down the socket connection
	 * 
	 * @throws SocketException
	 */
	@Override
	public void close() throws SocketException {
		// Only one caller can move STARTED to STOPPING, so close runs once per open.
		if (status.compareAndSet(Status.STARTED, Status.STOPPING) == false) {
			throw new SocketException("No socket connection open");
		}

		synchronized (this) {
			executorService.shutdownNow();
			executorService = null;
		}

		try {
			// Closing the server socket makes the blocked accept throw, which ends the waiting
			// task.
			serverSocket.close();
		} catch (IOException e) {
			throw new SocketException(e);
		}
		serverSocket = null;

		status.set(Status.STOPPED);
	}
}
