// Stand-in for the outside factory of the running OS's NativeSystem.
package oracle.ops.mgmt.nativesystem;

public class SystemFactory
{
  public NativeSystem CreateSystem()
  {
    return new NativeSystem();
  }
}
