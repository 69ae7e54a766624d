package oracle.ops.mgmt.has.resource;

/**
 * Ids of the messages in the Prkh resource of this package.
 */
public interface PrkhMsgID
{
  String INTERNAL_ERROR       = "1001";
  String HAS_INIT_FAILED      = "1003";
  String NO_SUCH_ORACLE_HOME  = "1004";
  String MISMATCH_ORACLE_USER = "1005";
}
