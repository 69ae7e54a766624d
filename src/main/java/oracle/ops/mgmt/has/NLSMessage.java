/*
 * Builds the package's localized error texts from one message bundle, filling placeholders from
 * the given strings.
 */
package oracle.ops.mgmt.has;

import oracle.ops.mgmt.has.resource.PrkhMsgID;
import oracle.ops.mgmt.nls.MessageBundle;

/**
 * Messages of the Prkh resource that the classes of this package share.
 */
class NLSMessage implements PrkhMsgID
{
  private static MessageBundle s_msgBundle = MessageBundle.getMessageBundle("Prkh");

  /**
   * Runs after the field initializer above, so the bundle exists when its package is set.
   */
  static
  {
    s_msgBundle.setPackage("oracle.ops.mgmt.has.resource");
  }

  static String getInternalErrorMessage()
  {
    return s_msgBundle.getMessage(INTERNAL_ERROR, true);
  }

  static String getHASInitFailed()
  {
    return s_msgBundle.getMessage(HAS_INIT_FAILED, true);
  }

  static String getNoSuchOracleHome(String home)
  {
    return s_msgBundle.getMessage(NO_SUCH_ORACLE_HOME, true, new String[]{home});
  }

  static String getMisMatchOracleUser(String user, String owner, String home)
  {
    // Argument order is caller, home owner, home, as UtilTest's checkOracleUser cases expect.
    return s_msgBundle.getMessage(MISMATCH_ORACLE_USER, true,
                                  new String[]{user, owner, home});
  }
}
