/*
 * Copies a registered group's id, name and user count into a flat view object.
 */
package chat.web.client.vo;

import chat.commands.group.RegisterGroup;

public class GroupVo {

  public Long id;

  public String name;

  public Integer amountMembers;

  public GroupVo(RegisterGroup group) {
    this.id = group.id;
    this.name = group.name;
    this.amountMembers = group.amountUsers;
  }

}
