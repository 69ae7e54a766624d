// Stand-in for the outside cluster layer's exception.
package oracle.ops.mgmt.cluster;

public class ClusterException extends Exception
{
  public ClusterException(Throwable cause)
  {
    super(cause);
  }
}
