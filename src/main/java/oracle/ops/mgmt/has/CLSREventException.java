/*
 * Checked exception declared by the CLSREventNative node down event calls.
 */
package oracle.ops.mgmt.has;

public class CLSREventException extends HASException
{
  public CLSREventException(String msg)
  {
    super(msg);
  }
}
