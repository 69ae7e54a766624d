package oracle.ops.mgmt.has;

import oracle.ops.mgmt.trace.Trace;

public class HASContextException extends HASException
{
  public HASContextException(String msg)
  {
    super(msg);
  }

  public HASContextException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  /**
   * The debug message is for tracing only; the exception's own message stays the one given.
   */
  public void setDebugMessage(String debugMessage)
  {
    Trace.out(debugMessage);
  }
}
