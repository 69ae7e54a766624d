// Shows the library's calls as a caller makes them. After mvn -B verify, from the project's root:
//   java -cp target/classes -Djava.library.path=target/native example/HasExample.java <home> <interface>
import oracle.ops.mgmt.has.HASContext;
import oracle.ops.mgmt.has.HASException;
import oracle.ops.mgmt.has.UserGroup;
import oracle.ops.mgmt.has.Util;
import oracle.ops.mgmt.has.VIP;

public class HasExample
{
  public static void main(String[] args) throws Exception
  {
    // Both the home and the interface are required; any other count prints the usage line and
    // looks nothing up.
    if (args.length != 2)
    {
      System.out.println("usage: HasExample <home> <interface>");
      return;
    }
    Util util = new Util();
    UserGroup userGroup = new UserGroup();
    VIP vip = new VIP();

    String user = util.getCurrentUser();
    System.out.println("user " + user + " (uid " + userGroup.getUserID(user)
                       + "), primary group " + util.getCurrentUserPrimaryGroup());
    // Each lookup has its own try block, so a bad home still lets the interface lookup run; a
    // HASException only prints its message.
    try
    {
      System.out.println("home " + args[0] + ": owner " + util.getOracleUser(args[0], null)
                         + ", group " + util.getOracleGroup(args[0]));
    }
    catch (HASException e)
    {
      System.out.println(e.getMessage());
    }
    try
    {
      System.out.println("interface " + args[1] + ": netmask " + vip.getNetMask(args[1])
                         + ", hardware type " + vip.getHwType(args[1]));
    }
    catch (HASException e)
    {
      System.out.println(e.getMessage());
    }
    System.out.println("host " + util.getLocalHostName());

    // Drops every reference to the shared context at once; UtilTest checks that its count then
    // reads 0 and getContext returns null.
    Util.releaseAllHASContext(HASContext.getContext());
  }
}
