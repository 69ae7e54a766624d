/*
 * Checked exception declared by the native cluster name call, ClusterUtilNative.getClusterName.
 */
package oracle.ops.mgmt.has;

public class ClusterUtilException extends HASException
{
  public ClusterUtilException(String msg)
  {
    super(msg);
  }
}
