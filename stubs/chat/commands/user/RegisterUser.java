package chat.commands.user;

import java.io.Serializable;

/**
 * Part of the small replacement for the chat server's client library: a connected user as the server
 * lists it.
 */
public class RegisterUser implements Serializable {
	private static final long serialVersionUID = 1L;

	public Long id;
	public String name;
	public String displayName;
	public String clientName;
	public Status status;

	public static class Status implements Serializable {
		private static final long serialVersionUID = 1L;

		public int status;
		public String message;
	}
}
