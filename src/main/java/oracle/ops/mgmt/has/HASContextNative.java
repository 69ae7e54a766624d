package oracle.ops.mgmt.has;

/**
 * JNI entry points for the native HAS context, which HASContext allocates and frees.
 */
class HASContextNative
{
  static native void allocHASContext(int moduleInit, HASNativeResult result);

  static native void freeHASContext(HASNativeResult result);

  static native void setCRSTraceLevel(HASNativeResult result, int traceLevel);

  static native void setCSSTraceLevel(HASNativeResult result, int traceLevel);
}
