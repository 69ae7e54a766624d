/*
 * Parent of the not found, group and privilege exceptions; built from a message, a cause or both.
 */
package oracle.ops.mgmt.has;

public class UtilException extends HASException
{
  public UtilException(String msg)
  {
    super(msg);
  }

  public UtilException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public UtilException(Throwable cause)
  {
    super(cause);
  }
}
