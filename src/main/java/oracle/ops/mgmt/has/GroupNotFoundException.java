/*
 * Message-only UtilException, so a catch of UtilException or HASException also takes it.
 */
package oracle.ops.mgmt.has;

public class GroupNotFoundException extends UtilException
{
  public GroupNotFoundException(String msg)
  {
    super(msg);
  }
}
