// Stand-in for the outside process-wide SRVM context: it keeps only whether it is initialised.
package oracle.cluster.util;

public class SRVMContext
{
  private static SRVMContext s_instance = new SRVMContext();

  private boolean m_initialised = false;

  public static SRVMContext getInstance() throws SRVMContextException
  {
    return s_instance;
  }

  public synchronized void init(boolean initNative) throws SRVMContextException
  {
    m_initialised = true;
  }

  public synchronized void term() throws SRVMContextException
  {
    if (!m_initialised)
      throw new SRVMContextException("SRVMContext is not initialised");
    m_initialised = false;
  }
}
