/*
 * Declares the JNI entry points for network interface queries. Each takes a VIPNativeResult for
 * native status, and every entry point except isBridgeInterface may raise HASContextException or
 * VIPException.
 */
package oracle.ops.mgmt.has;

class VIPNative
{
    static native String[] listNetInterfacesEx(VIPNativeResult result) throws HASContextException, VIPException;
    static native String           getNetMask(VIPNativeResult result, String netIF) throws HASContextException, VIPException;
    static native int getHwType(VIPNativeResult result, String interfaceName) throws HASContextException, VIPException;
    static native boolean isInfiniBandACLEnabled(VIPNativeResult result, String interfaceName)
            throws HASContextException, VIPException;
    static native boolean isBridgeInterface(VIPNativeResult result, String interfaceName);
}
