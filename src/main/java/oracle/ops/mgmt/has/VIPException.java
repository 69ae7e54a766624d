/*
 * VIP interface query failure, such as getNetMask of an unknown interface.
 */
package oracle.ops.mgmt.has;

public class VIPException extends HASException
{
  public VIPException(String msg)
  {
    super(msg);
  }

  public VIPException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
