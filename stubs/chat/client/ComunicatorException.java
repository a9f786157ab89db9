package chat.client;

/**
 * Part of the small replacement for the chat server's client library (see {@link Comunicator}): a
 * connection that fails or a command that the server refuses.
 */
public class ComunicatorException extends Exception {
	private static final long serialVersionUID = 1L;

	public ComunicatorException(String message) {
		super(message);
	}
}
