/*
 * Checks UserGroup's name-to-id lookups both ways for root, and the failures for unknown users and
 * groups.
 */
package oracle.ops.mgmt.has;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class UserGroupTest
{
  @Test
  void usersByIdAndByName() throws Exception
  {
    UserGroup userGroup = new UserGroup();
    assertEquals("0", userGroup.getUserID("root"));
    assertEquals("root", userGroup.getUserByID("0"));
    UserGroupException e =
      assertThrows(UserGroupException.class, () -> userGroup.getUserID("no-such-user"));
    assertTrue(e.getMessage().contains("no-such-user"));
  }

  @Test
  void groupsByIdAndByName() throws Exception
  {
    UserGroup userGroup = new UserGroup();
    assertEquals("0", userGroup.getGroupID("root"));
    assertEquals("root", userGroup.getGroupByID("0"));
    // isGroupValid answers false rather than throwing for an unknown group.
    assertTrue(userGroup.isGroupValid("root"));
    assertFalse(userGroup.isGroupValid("no-such-group"));
    // getGroupByID takes an id, so a group name such as "root" is rejected.
    assertThrows(UserGroupException.class, () -> userGroup.getGroupByID("root"));
  }
}
