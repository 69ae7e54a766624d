/*
 * Message-only UtilException, so callers catching UtilException also receive it.
 */
package oracle.ops.mgmt.has;

public class InsufficientPrivilegeException extends UtilException
{
  public InsufficientPrivilegeException(String msg)
  {
    super(msg);
  }
}
