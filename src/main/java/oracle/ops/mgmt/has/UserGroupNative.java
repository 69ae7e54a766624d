/*
 * Native user and group lookups. Each fills the HASNativeResult it is given, which callers must
 * check with HASContext.checkResult, and may throw UtilException. Callers in UserGroup hold
 * HASContext.srvmlibSync around every call.
 */
package oracle.ops.mgmt.has;

public class UserGroupNative 
{
  static native  String getGroupByID(HASNativeResult result, 
                                     String gid)
    throws UtilException;
  static native  String getGroupID(HASNativeResult result,
                                   String group)
    throws UtilException;
  static native  String getUserByID(HASNativeResult result,
                                    String id)
    throws UtilException;
  static native  String getUserID(HASNativeResult result,
                                  String user)
    throws UtilException;
  static native  boolean isGroupValid(HASNativeResult result,
                                      String group)
    throws UtilException;
}
