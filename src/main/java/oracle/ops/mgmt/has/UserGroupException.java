/*
 * UserGroup lookup failure; both constructors take a cause, one also a message.
 */
package oracle.ops.mgmt.has;

public class UserGroupException extends HASException
{
  public UserGroupException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public UserGroupException(Throwable cause)
  {
    super(cause);
  }
}
