// Stand-in for the outside native system layer's exception.
package oracle.ops.mgmt.nativesystem;

public class NativeException extends Exception
{
  public NativeException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
