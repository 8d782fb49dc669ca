/*
 * Unchecked exception that wraps socket I/O failures or carries a plain message.
 */
package socket;

public class SocketException extends RuntimeException {

	public SocketException(Throwable cause) {
		super(cause);
	}

	public SocketException(String message) {
		super(message);
	}
}
