package oracle.ops.mgmt.has;

/**
 * JNI entry points for node down events.
 */
class CLSREventNative
{
  static native void waitForNodeDownEvent(HASNativeResult result)
    throws CLSREventException;

  static native void postNodeDownEvent(HASNativeResult result)
    throws CLSREventException;
}
