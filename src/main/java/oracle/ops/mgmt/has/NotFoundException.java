/*
 * Message-only UtilException; UtilTest expects it from getOrabaseHome for a missing home.
 */
package oracle.ops.mgmt.has;

public class NotFoundException extends UtilException
{
  public NotFoundException(String msg)
  {
    super(msg);
  }
}
