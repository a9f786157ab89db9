/*
 * Builds a flat copy of a NewMessage command, wrapping its user in a UserVo. The type codes mark
 * user join and leave events (1, 2) and file-transfer states (1001–1006), with 0 meaning none.
 */
package chat.web.client.vo;

import chat.commands.conversation.NewMessage;

public class MessageVo {

  public static final int TYPE_NA = 0;

  public static final int TYPE_NEW_USER = 1;

  public static final int TYPE_EXIT_USER = 2;

  public static final int TYPE_NEW_FILE_TRANFER = 1001;

  public static final int TYPE_ACCEPT_FILE_TRANFER = 1002;

  public static final int TYPE_CANCEL_FILE_TRANFER = 1003;

  public static final int TYPE_COMPLET_FILE_TRANFER = 1004;

  public static final int TYPE_SENDING_FILE_TRANFER = 1005;

  public static final int TYPE_ERROR_FILE_TRANFER = 1006;

  public Long conversationId;

  public String message;

  public UserVo userVo;

  public boolean block; // true=<b>userVo</b> has blocked.

  public Integer type;

  public Long extraId;

  public MessageVo(NewMessage message) {
    this.conversationId = message.conversationId;
    this.message = message.message;
    // UserVo reads fields of the user it is given, so message.user must be non-null.
    this.userVo = new UserVo(message.user);
    this.block = message.block;
    this.type = message.type;
    this.extraId = message.extraId;
  }

}
