package chat.commands.conversation;

import chat.commands.user.RegisterUser;

import java.io.Serializable;

/**
 * Part of the small replacement for the chat server's client library: a message of a conversation, or a
 * broadcast when conversationId is null. user is the sender, or the user that the server's own message
 * speaks of.
 */
public class NewMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	public Long conversationId;
	public String message;
	public RegisterUser user;
	public boolean block;
	public Integer type;
	public Long extraId;

	public NewMessage(Long conversationId, String message, RegisterUser user, boolean block, Integer type, Long extraId) {
		this.conversationId = conversationId;
		this.message = message;
		this.user = user;
		this.block = block;
		this.type = type;
		this.extraId = extraId;
	}
}
