/*
 * Message-only UtilException; UtilTest expects it from getPrimaryGroup for an unknown user.
 */
package oracle.ops.mgmt.has;

public class UserNotFoundException extends UtilException
{
  public UserNotFoundException(String msg)
  {
    super(msg);
  }
}
