/*
 * Copies a registered user's identity and client name into a view object, flattening the optional
 * status into a code and a message.
 */
package chat.web.client.vo;

import chat.commands.user.RegisterUser;

public class UserVo {

  public Long id;

  public String name;

  public String display;

  public String client;

  public int statusCode;

  public String statusMessage;

  public UserVo(RegisterUser user) {
    this.id = user.id;
    this.name = user.name;
    this.display = user.displayName;
    this.client = user.clientName;
    // Without a status, the code is -1 and the message is null, so a missing status can be told
    // apart.
    if (user.status != null) {
      this.statusCode = user.status.status;
      this.statusMessage = user.status.message;
    } else {
      this.statusCode = -1;
      this.statusMessage = null;
    }
  }

}
