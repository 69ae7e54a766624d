// Stand-in for the outside native system layer, answering for the running OS.
package oracle.ops.mgmt.nativesystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributes;

public class NativeSystem
{
  public void loadSRVMHASNativeLibrary() throws NativeException
  {
    try
    {
      System.loadLibrary("srvmhas");
    }
    catch (UnsatisfiedLinkError e)
    {
      throw new NativeException("Cannot load library srvmhas: " + e.getMessage(), e);
    }
  }

  public String getOracleGroup(String oracleHome) throws NativeException
  {
    try
    {
      return Files.readAttributes(Paths.get(oracleHome), PosixFileAttributes.class)
                  .group().getName();
    }
    catch (IOException | UnsupportedOperationException e)
    {
      throw new NativeException("No group found for " + oracleHome, e);
    }
  }

  public String getExeName(String name)
  {
    return isUnixSystem() ? name : name + ".exe";
  }

  public boolean isUnixSystem()
  {
    return File.separatorChar == '/';
  }
}
