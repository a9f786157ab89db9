package chat.commands.conversation.request;

import chat.commands.group.RegisterGroup;
import chat.commands.user.RegisterUser;

import java.io.Serializable;

/**
 * Part of the small replacement for the chat server's client library: a user's request for a
 * conversation with any member of a group; with a conversationId, a request to join that one.
 */
public class ConversationRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	public Long id;
	public String title;
	public RegisterUser user;
	public RegisterGroup group;
	public Long conversationId;
	public boolean transfer;

	public ConversationRequest(Long id, String title, RegisterUser user, RegisterGroup group, Long conversationId,
			boolean transfer) {
		this.id = id;
		this.title = title;
		this.user = user;
		this.group = group;
		this.conversationId = conversationId;
		this.transfer = transfer;
	}
}
