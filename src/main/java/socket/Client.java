/*
 * Opens a client socket, passes it to a callback, and closes it when the callback returns.
 */
package socket;

import java.io.IOException;
import java.net.Socket;

public class Client {

	/**
	 * @param hostName
	 * @param portNumber
	 * @param onConnectionOpened
	 * @throws SocketException
	 */
	public void connect(String hostName, int portNumber, Code onConnectionOpened) throws SocketException {
		try(Socket socket = new Socket(hostName, portNumber);) {
			onConnectionOpened.execute(socket);
		} catch (IOException e) {
			// Connect and close failures become an unchecked SocketException.
			throw new SocketException(e);
		}
	}

}
