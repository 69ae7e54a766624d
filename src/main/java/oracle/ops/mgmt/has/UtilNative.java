/*
 * Declares the package-private JNI entry points for user, group, privilege, home, daemon,
 * alert-log, hub-size and CA-log operations. Each takes a HASNativeResult first, into which the
 * native side writes its status. Util creates a fresh result per call and invokes the method while
 * holding HASContext.srvmlibSync; in most cases it then hands the result to HASContext.checkResult
 * to turn that status into an exception. Util calls the daemon, service-count, host-name,
 * alert-log, hub-size and CA-log methods directly.
 */
package oracle.ops.mgmt.has;

class UtilNative
{
    static native String getOracleUser(
        HASNativeResult result,
        String oracleHome,
        String oracleSID)
        throws UtilException;

    static native String getCurrentUser(
        HASNativeResult result)
        throws UtilException;

    static native String getCurrentUserPrimaryGroup(
        HASNativeResult result)
        throws UtilException;

    static native String getPrimaryGroup(
        HASNativeResult result,
        String userName)
        throws UtilException;

  static native boolean hasHAPrivilege(HASNativeResult result)
      throws UtilException;

    static native void becomeOracleUser(HASNativeResult result,
                                        String oracleHome,
                                        String oracleSID)
        throws HASContextException, InsufficientPrivilegeException,
        UserNotFoundException,IllegalArgumentException;

    static native void becomeHAPrivilegedUser(HASNativeResult result)
        throws HASContextException, InsufficientPrivilegeException;

    static native String getCRSHome(HASNativeResult result)
        throws HASContextException, UtilException;

    static native String getOrabaseHome(HASNativeResult result, String oracleHome)
        throws HASContextException, UtilException, NotFoundException;

    /**
     * The returned count is meaningful only once checkResult finds no error in result, which is
     * how Util reads it.
     */
    static native int getMaxServices(HASNativeResult result)
        throws HASContextException;

    static native boolean isGroupMember(HASNativeResult result,
                                        String userName,
                                        String groupName)
        throws HASContextException, UtilException;

    /**
     * input and env pass through as given; Util joins the same arrays with spaces only when
     * building its error message.
     */
    static native void makeDaemon(HASNativeResult result,
                                  String exePath,
                                  String[] input,
                                  String[] env)
        throws HASContextException, UtilException;

    static native String getLocalHostName(HASNativeResult result)
        throws HASContextException, UtilException;
        
    static native void writeToAlertLog(HASNativeResult result,
                                       int msgNumber,
                                       String arg)
        throws HASContextException, UtilException;

    static native void terminateAlertLogContext(HASNativeResult result)
        throws HASContextException, UtilException;

  static native boolean isUserValid(HASNativeResult result,
                                    String userName)
      throws HASContextException, UtilException;
   static native int getTargetHubSize(HASNativeResult result) throws HASContextException, UtilException;

  static native void  initCALog(HASNativeResult result)
      throws HASContextException, UtilException;

  /**
   * The node name comes before the cluster name here, and Util.writeToCALog passes s_nodeName then
   * s_clusterName in that order; swapping the two arguments would swap the values the log records.
   */
  static native void  writeToCALog(HASNativeResult result,
                                   String nodeName,
                                   String clusterName,
                                   String product,
                                   String facility,
                                   int messageID,
                                   String arg)
      throws HASContextException, UtilException;

  static native void termCALog(HASNativeResult result)
      throws HASContextException, UtilException;
}
