package oracle.ops.mgmt.has;

/**
 * Filled in by the native library: m_status is false when the call itself failed, m_nativeResult
 * is false when a lower layer failed, with the OS error code and text. Both start false, so a
 * native call that reports nothing counts as failed.
 */
public class HASNativeResult
{
  boolean   m_status;
  boolean   m_nativeResult;
  Exception m_exception;
  int       m_osErrCode;
  String    m_osString;

  public boolean getStatus()
  {
    return m_status;
  }

  public boolean getNativeResult()
  {
    return m_nativeResult;
  }

  public Exception getException()
  {
    return m_exception;
  }

  public int getOSErrCode()
  {
    return m_osErrCode;
  }

  public String getOSString()
  {
    return m_osString;
  }
}
