/*
 * Holds a conversation's id and title, with member and message lists that start empty so callers
 * can add to them directly.
 */
package chat.web.client.vo;

import java.util.ArrayList;
import java.util.Collection;

public class ConversationVo {

  public Long id;

  public String title;

  public Collection<UserVo> members = new ArrayList<UserVo>();

  public Collection<MessageVo> messages = new ArrayList<MessageVo>();

  public ConversationVo() {
  }

  public ConversationVo(Long id, String title) {
    this();
    this.id = id;
    this.title = title;
  }

}
