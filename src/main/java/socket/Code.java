package socket;

import java.net.Socket;

/**
 * Callback given a connected socket; callers close that socket once execute returns.
 */
public interface Code {
	/**
	 * execute a piece of code for a given socket
	 * 
	 * @param socket
	 */
	public void execute(Socket socket);
}
