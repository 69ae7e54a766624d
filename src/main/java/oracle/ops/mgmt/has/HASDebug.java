/*
 * Turns a failed condition or a missing string argument into an unchecked exception.
 */
package oracle.ops.mgmt.has;

/**
 * Assertions whose failures are unchecked.
 */
class HASDebug
{
  static void assertFunc(Object obj, boolean condition, String msg)
  {
    if (!condition)
      throw new IllegalStateException(msg);
  }

  static void assertStringArgument(String arg, String argName)
  {
    // trim() makes a blank argument such as "  " fail as well.
    if (arg == null || arg.trim().isEmpty())
      throw new IllegalArgumentException(argName + " is null or empty");
  }
}
