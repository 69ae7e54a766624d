/*
 * Checked exception that every other exception of this package extends, directly or through
 * UtilException.
 */
package oracle.ops.mgmt.has;

public class HASException extends Exception
{
  public HASException(String msg)
  {
    super(msg);
  }

  public HASException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public HASException(Throwable cause)
  {
    super(cause);
  }
}
