/*
 * Copies a ConversationRequest into a view object, converting its user and group into UserVo and
 * GroupVo.
 */
package chat.web.client.vo;

import chat.commands.conversation.request.ConversationRequest;

public class RequestVo {

  public String title;

  public Long id;

  public UserVo user;

  public GroupVo group;

  public Long conversationId;

  public boolean transfer;

  public RequestVo(ConversationRequest request) {
    this.title = request.title;
    this.id = request.id;
    // Both the UserVo and GroupVo constructors dereference their argument, so request.user and
    // request.group must be non-null.
    this.user = new UserVo(request.user);
    this.group = new GroupVo(request.group);
    this.conversationId = request.conversationId;
    this.transfer = request.transfer;
  }

}
