// Stand-in for the outside clusterware configuration: read from CRS_HOME and CLUSTER_NAME.
package oracle.cluster.deployment;

import oracle.cluster.install.InstallException;
import oracle.ops.mgmt.cluster.Version;

public class ClusterwareInfo
{
  public String getCRSHome(Version version) throws InstallException
  {
    return setting("CRS_HOME");
  }

  public String getClusterName(String crsHome) throws InstallException
  {
    return setting("CLUSTER_NAME");
  }

  private static String setting(String name) throws InstallException
  {
    String value = System.getenv(name);
    if (value == null)
      throw new InstallException(name + " is not set");
    return value;
  }
}
