/*
 * Resolves user and group names and IDs through native calls. The constructor takes the shared
 * HASContext with LSF and SCLS and registers its own reference object. Each lookup runs the
 * UserGroupNative call under HASContext.srvmlibSync and then passes the result to
 * m_ctx.checkResult. A HASContextException becomes an internal-error UserGroupException, and a
 * UtilException is wrapped directly. finalize removes the reference but does not free the native
 * context.
 */
package oracle.ops.mgmt.has;

import oracle.ops.mgmt.trace.Trace;

public class UserGroup 
{
  private HASContext m_ctx = null;
  /**
   * A fresh object per instance, so two UserGroup objects count as two separate references in the
   * shared table.
   */
  private Object m_ref = new Object();

  public UserGroup()
    throws UserGroupException
  {
    int moduleInit =  HASContext.PRSR_INIT_LSF | 
                      HASContext.PRSR_INIT_SCLS;
    
    try
    {
      // If this fails, m_ctx stays null and the constructor throws UserGroupException with the HAS
      // initialisation message.
      m_ctx = HASContext.getInstance(moduleInit, m_ref);
    }
    catch(HASContextException hce)
    {
      Trace.out("UserGroup Instance Allocation Failed: " + hce);
      throw new UserGroupException(
               NLSMessage.getHASInitFailed(), hce);
    }

    Trace.out("UserGroup Instance created.");
  }

  /**
   * Calls only releaseInstance, so the shared native context stays allocated until something calls
   * releaseInstance2.
   */
  @Override
  protected void finalize()
    throws Throwable
  {
    Trace.out("UserGroup: finalized called for " + this);

    if (m_ctx != null)
    {
      m_ctx.releaseInstance(m_ref);
    }
     m_ctx = null;
    
  }

  public String getGroupByID(String gid)
    throws UserGroupException
  {
    try
    {
      HASNativeResult result = new HASNativeResult();
      String group = null;
      synchronized(HASContext.srvmlibSync)
      {
        group = UserGroupNative.getGroupByID(result, gid);
      }
      // checkResult throws on native failure, so the group is returned only on success.
      m_ctx.checkResult(result);
      return group;
    }
    catch(HASContextException hasce)
    {
      handleUnexpectedException(hasce);
    }
    catch(UtilException ue)
    {
      Trace.out("Caught UtilException " + ue.getMessage());
      throw new UserGroupException(ue);
    }
    // Reached only if handleUnexpectedException returns, which it never does; the compiler still
    // needs a return here.
    return null;
  }

  /**
   * Always throws, wrapping the cause in an internal-error message.
   */
  private void handleUnexpectedException(HASContextException hce)
    throws UserGroupException
  {
    throw new UserGroupException(
              NLSMessage.getInternalErrorMessage(), hce);
  }

  public String getGroupID(String group)
    throws UserGroupException
  {
    try
    {
      HASNativeResult result = new HASNativeResult();
      String gid = null;
      synchronized(HASContext.srvmlibSync)
      {
        Trace.out("Calling");
        gid = UserGroupNative.getGroupID(result, group);
        Trace.out("Done.");
     }
      // The ID is returned only after checkResult has validated the native result.
      m_ctx.checkResult(result);
      return gid;
    }
    catch(HASContextException hasce)
    {
      handleUnexpectedException(hasce);
    }
    catch(UtilException ue)
    {
      Trace.out("Caught UtilException " + ue.getMessage());
      throw new UserGroupException(ue);
    }
    return null; 
  }

  public String getUserByID(String id)
    throws UserGroupException
  {
    try
    {
      HASNativeResult result = new HASNativeResult();
      String user = null;
      synchronized(HASContext.srvmlibSync)
      {
        user = UserGroupNative.getUserByID(result, id);
      }
      m_ctx.checkResult(result);
      return user;
    }
    catch(HASContextException hasce)
    {
      handleUnexpectedException(hasce);
    }
    catch(UtilException ue)
    {
      Trace.out("Caught UtilException " + ue.getMessage());
      throw new UserGroupException(ue);
    }
    return null;
  }

  public String getUserID(String user)
    throws UserGroupException
  {
    try
    {
      HASNativeResult result = new HASNativeResult();
      String uid = null;
      synchronized(HASContext.srvmlibSync)
      {
        uid = UserGroupNative.getUserID(result, user);
      }
      // Same flow as getGroupID: a native failure is thrown as UserGroupException instead of
      // returning a null ID.
      m_ctx.checkResult(result);
      return uid;
    }
    catch(HASContextException hasce)
    {
      handleUnexpectedException(hasce);
    }
    catch(UtilException ue)
    {
      Trace.out("Caught UtilException " + ue.getMessage());
      throw new UserGroupException(ue);
    }
    return null;
  }
  /**
   * The closing return false is reached only if handleUnexpectedException returned, which it never
   * does.
   */
  public boolean isGroupValid(String group)
    throws UserGroupException
  {
    try
    {
      HASNativeResult result = new HASNativeResult();
      boolean isValid = false;
      synchronized(HASContext.srvmlibSync)
      {
        isValid = UserGroupNative.isGroupValid(result, group);
      }
      m_ctx.checkResult(result);
      return isValid;
    }
    catch(HASContextException hasce)
    {
      handleUnexpectedException(hasce);
    }
    catch(UtilException ue)
    {
      Trace.out("Caught UtilException " + ue.getMessage());
      throw new UserGroupException(ue);
    }
    return false;
  }
}
