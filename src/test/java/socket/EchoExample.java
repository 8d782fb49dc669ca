package socket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Opens an echo server, sends each program argument to it as one line and prints the reply.
 */
public class EchoExample {

	public static void main(String[] args) {
		Server server = new Server();
		Server.ConnectionInfo info = server.open(0, 2, socket -> {
			// write each line read back to the sender
			try {
				BufferedReader in = reader(socket);
				PrintWriter out = writer(socket);
				String line;
				while ((line = in.readLine()) != null) {
					out.println(line);
				}
			} catch (IOException e) {
				throw new SocketException(e);
			}
		});
		System.out.println("port " + info.getPort() + ", " + server.getStatus());

		for (String arg : args) {
			System.out.println("reply: " + ask(info.getPort(), arg));
		}

		server.close();
		System.out.println(server.getStatus());
	}

	/**
	 * sends one line to the port on localhost and returns the reply
	 */
	static String ask(int port, String line) {
		String[] reply = new String[1];
		new Client().connect("localhost", port, socket -> {
			try {
				writer(socket).println(line);
				reply[0] = reader(socket).readLine();
			} catch (IOException e) {
				throw new SocketException(e);
			}
		});
		return reply[0];
	}

	static BufferedReader reader(Socket socket) throws IOException {
		return new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
	}

	static PrintWriter writer(Socket socket) throws IOException {
		return new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
	}
}
