package oracle.ops.mgmt.has;

/**
 * Result of the VIPNative calls.
 */
public class VIPNativeResult extends HASNativeResult
{
}
