package chat.commands.group;

import java.io.Serializable;

/**
 * Part of the small replacement for the chat server's client library: a group of users and how many
 * connected users it has.
 */
public class RegisterGroup implements Serializable {
	private static final long serialVersionUID = 1L;

	public Long id;
	public String name;
	public Integer amountUsers;

	public RegisterGroup(Long id, String name) {
		this.id = id;
		this.name = name;
	}
}
