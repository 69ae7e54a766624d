// Stand-in for the outside CRS client layer: it keeps the client name that it is given.
package oracle.cluster.impl.crs.cops;

public class CRSNative
{
  private static String s_clientName = null;

  public static void setCRSClientName(String name)
  {
    s_clientName = name;
  }
}
