package oracle.ops.mgmt.has;

/**
 * JNI entry point for the cluster name.
 */
class ClusterUtilNative
{
  static native String getClusterName(HASNativeResult result)
    throws ClusterUtilException;
}
