// Stand-in for the outside cluster layer: a cluster when CLUSTER_NAME is set, this host its node.
package oracle.ops.mgmt.cluster;

import java.net.UnknownHostException;

import oracle.ops.util.Utils;

public class Cluster
{
  public static boolean isCluster()
  {
    return System.getenv("CLUSTER_NAME") != null;
  }

  public static String getLocalNode() throws ClusterException
  {
    try
    {
      return Utils.getLocalHost();
    }
    catch (UnknownHostException e)
    {
      throw new ClusterException(e);
    }
  }
}
