// Stand-in for the outside install layer's exception.
package oracle.cluster.install;

public class InstallException extends Exception
{
  public InstallException(String msg)
  {
    super(msg);
  }
}
