// Stand-in for the outside utilities that the project calls.
package oracle.ops.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Utils
{
  /**
   * The strings joined by sep; a null array gives "".
   */
  public static String getString(String[] strings, String sep)
  {
    return strings == null ? "" : String.join(sep, strings);
  }

  public static String getLocalHost() throws UnknownHostException
  {
    return InetAddress.getLocalHost().getHostName();
  }
}
