// Stand-in for the outside trace facility: prints to stderr when HAS_TRACE is set.
package oracle.ops.mgmt.trace;

public class Trace
{
  private static final boolean s_enabled = System.getenv("HAS_TRACE") != null;

  public static void out(String msg)
  {
    if (s_enabled)
      System.err.println("[HAS] " + msg);
  }
}
