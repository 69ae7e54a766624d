/*
 * Wraps a HAS context handle and a set of JNI calls into UtilException-throwing operations for
 * users, groups, privilege, homes, daemons, the alert log and the CA log. Each instance registers
 * m_ref with the context from HASContext.getInstance in its constructor, and destroy (or finalize)
 * releases it; after that, every context-backed method hits assertCtxNotNull. Instance methods
 * either delegate to that context or call UtilNative directly. A direct call holds
 * HASContext.srvmlibSync around the native call and in most cases then passes the filled
 * HASNativeResult to checkResult. The static CA-log methods need no instance and keep the resolved
 * cluster, node and CRS home in static fields shared by all callers.
 */
package oracle.ops.mgmt.has;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import oracle.cluster.deployment.ClusterwareInfo;
import oracle.cluster.install.InstallException;
import oracle.cluster.util.SRVMContext;
import oracle.cluster.util.SRVMContextException;
import oracle.ops.mgmt.cluster.Cluster;
import oracle.ops.mgmt.cluster.ClusterException;
import oracle.ops.mgmt.cluster.Version;
import oracle.ops.mgmt.nativesystem.NativeException;
import oracle.ops.mgmt.nativesystem.NativeSystem;
import oracle.ops.mgmt.nativesystem.SystemFactory;
import oracle.ops.mgmt.trace.Trace;
import oracle.ops.util.Utils;

public class Util
{


    /**
     * Passed as the SID by getOracleUser and becomeOracleUser whenever the caller gives null, so
     * the context never receives a null SID from this class.
     */
    private static final String NULLSID = "NULLSID";
    /**
     * Product and default facility that the short writeToCALog overloads hand to the
     * seven-argument form; the facility constant is used only by the two-argument overload.
     */
    private static final String PRSR_PRODUCT_NAME = "opsm";
    private static final String PRSR_FACILITY = "proc";

    /**
     * Obtained in the constructor and cleared by finalize; assertCtxNotNull guards each use after
     * that.
     */
    private HASContext m_ctx;
    /**
     * Identity token for this instance's registration: given to getInstance and later to
     * releaseInstance, so the release undoes exactly this instance's registration.
     */
    private Object     m_ref = new Object();
    /**
     * Last location values resolved by the seven-argument writeToCALog; set there under the class
     * lock and kept between calls, shared by every caller.
     */
    private static String s_clusterName = null;
    private static String s_nodeName = null;
    private static String s_crsHome = null;


    /**
     * If the context cannot be obtained, a UtilException with the HAS-init-failed message and the
     * original cause is thrown, so a constructed Util always starts with a non-null m_ctx.
     */
    public Util() throws UtilException
    {
        // Modules handed to HASContext.getInstance. VIP passes its own value.
        int moduleInit = HASContext.PRSR_INIT_LSF | HASContext.PRSR_INIT_SCLS;
        try
        {
          m_ctx            = HASContext.getInstance(moduleInit, m_ref);

        } catch (HASContextException hce)
        {
          throw new UtilException(NLSMessage.getHASInitFailed(), hce);
        }

        Trace.out("Util Instance created.");
    }

    /**
     * Releases the registration now rather than waiting for garbage collection; any Throwable from
     * finalize comes back as a UtilException holding only its toString text.
     */
    public void destroy() throws UtilException
    {
        try
        {
            finalize();
            return;

        } catch (Throwable t)
        {
            throw new UtilException(t.toString());
        }
    }

    /**
     * m_ctx is cleared only after releaseInstance returns, so a later destroy or the collector's
     * own finalize finds null and releases nothing; if releaseInstance throws, m_ctx stays set.
     */
    protected void finalize() throws Throwable
    {

        if (m_ctx != null)
        {
          m_ctx.releaseInstance(m_ref);
        }
          m_ctx = null;
    }

    private void assertCtxNotNull() throws UtilException
    {
        HASDebug.assertFunc(this, m_ctx != null, "Util: m_ctx is null");
    }

    /**
     * Always throws, rewrapping the context failure with its message and cause; callers follow it
     * with a return only because Java cannot see that this call never completes normally.
     */
    private void handleUnexpectedException(HASContextException hce)
      throws UtilException
    {
        throw new UtilException(hce.getMessage(), hce);
    }

    /**
     * The home must be an existing directory, checked here before the context is asked; otherwise
     * a UtilException with the no-such-home message is thrown. Example: getOracleUser("/u01/db",
     * null) asks the context for ("/u01/db", "NULLSID").
     */
    public String getOracleUser(String oracleHome, String oracleSID)
        throws UtilException, UserNotFoundException
    {
        HASDebug.assertStringArgument(oracleHome, "oracleHome");

        assertCtxNotNull();

        if (oracleSID == null)
            oracleSID = NULLSID;

        File f = new File(oracleHome);

        if (f.exists() && f.isDirectory())
        {
            try
            {
                return m_ctx.getOracleUser(oracleHome, oracleSID);

            } catch (HASContextException hasce)
            {
                handleUnexpectedException(hasce);
                return null;
            }
        } else
            throw new UtilException(NLSMessage.getNoSuchOracleHome(oracleHome));
    }

    /**
     * Resolves the group through NativeSystem rather than the context, yet still requires a live
     * context; a NativeException becomes GroupNotFoundException with the same message.
     */
    public String getOracleGroup(String oracleHome)
        throws UtilException, GroupNotFoundException
    {
        HASDebug.assertStringArgument(oracleHome, "oracleHome");

        assertCtxNotNull();

        File f = new File(oracleHome);

        if (f.exists() && f.isDirectory())
        {
            NativeSystem nativeSystem = (new SystemFactory()).CreateSystem();

            try
            {
              return nativeSystem.getOracleGroup(oracleHome);
            }
            catch (NativeException ne)
            {
              throw new GroupNotFoundException(ne.getMessage());
            }
        } else
          throw new UtilException(NLSMessage.getNoSuchOracleHome(oracleHome));

    }

   public boolean isGroupMember(String userName, String groupName) throws UtilException
   {        
    assertCtxNotNull();
    try
    {
          return m_ctx.isGroupMember(userName, groupName);
    } catch (HASContextException hasce)
    {
         handleUnexpectedException(hasce);
         return false;
    }
   }



    /**
     * Both a HASContextException and a UtilException, whether raised by the native call or by
     * checkResult, are caught into re. They are rethrown as one UtilException built from message
     * 1015, whose arguments are the path, the input and env arrays joined by Utils.getString with
     * a space, and the cause's message.
     */
    public void makeDaemon(String   exePath,
                           String[] input,
                           String[] env) throws UtilException
    {
        HASException re  = null;

        assertCtxNotNull();

        try
        {
            HASNativeResult result = new HASNativeResult();
            
            // Every native call in this class is made while holding HASContext.srvmlibSync, which
            // serializes access to the native library.
            synchronized(HASContext.srvmlibSync)
            {
              UtilNative.makeDaemon(result, exePath, input, env);
            }
            // Converts the status the native call wrote into result into a thrown exception, so
            // reaching the next line means the call succeeded.
            m_ctx.checkResult(result);

        } catch (HASContextException exp)
        {
            re = exp;

        } catch (UtilException exp)
        {
            re = exp;
        }

        if (null != re)
        {
            throw new UtilException(m_ctx.getNLSMessage("1015", new String[]{
                    exePath, Utils.getString(input, " "),
                    Utils.getString(env, " "), re.getMessage()}), re);
        }
    }

    /**
     * This and the following context queries share one shape: check the context, delegate, and
     * turn a HASContextException into a UtilException with the same message and cause.
     */
    public String getCurrentUser() throws UtilException
    {
        assertCtxNotNull();
        try
        {
            return m_ctx.getCurrentUser();

        } catch (HASContextException hasce)
        {
            handleUnexpectedException(hasce);
            return null;
        }
    }

    public String getCurrentUserPrimaryGroup() throws UtilException
    {
        assertCtxNotNull();
        try
        {
            return m_ctx.getCurrentUserPrimaryGroup();

        } catch (HASContextException hasce)
        {
            handleUnexpectedException(hasce);
            return null;
        }
    }

    public String getPrimaryGroup(String userName) throws UtilException
    {
        assertCtxNotNull();
        try
        {
            return m_ctx.getPrimaryGroup(userName);

        } catch (HASContextException hasce)
        {
            handleUnexpectedException(hasce);
            return null;
        }
    }

    /**
     * checkOracleUser and revertToHAPrivilegedUser use this answer to decide whether to do their
     * work at all.
     */
    public boolean hasHAPrivilege() throws UtilException
    {
        assertCtxNotNull();
        try
        {
            return m_ctx.hasHAPrivilege();

        } catch (HASContextException hasce)
        {
            handleUnexpectedException(hasce);
            return false;
        }
    }

    public void checkOracleUser(String orclHome) throws UtilException
    {
      checkOracleUser(orclHome, false);
    }

    /**
     * The check runs only if always is true or the caller lacks HA privilege, so a privileged
     * caller with always=false passes without looking at the home. Example: current user "ORACLE"
     * against home user "oracle" matches case-insensitively; current user "grid" throws the
     * mismatch message. A null current user skips the comparison.
     */
    public void checkOracleUser(String orclHome, boolean always)
        throws UtilException
    {

        if ( always   ||
             !hasHAPrivilege() )
        {
          String oUser = getOracleUser(orclHome, null);
          String myUser = getCurrentUser();

          if (myUser != null && !myUser.equalsIgnoreCase(oUser))
              throw new UtilException(NLSMessage.getMisMatchOracleUser(myUser,
                                                                       oUser,
                                                                       orclHome));
        }
    }

    /**
     * The comparison target depends on orclHome/bin. If it holds the platform's oracle executable
     * (name from NativeSystem.getExeName), the home's Oracle user is checked through the
     * two-argument form. Otherwise an unprivileged caller is compared with ocrKeyOwner, and a
     * privileged caller is not checked at all.
     */
    public void checkOracleUser(String orclHome, String ocrKeyOwner)
        throws UtilException
    {
      NativeSystem nativeSystem = (new SystemFactory()).CreateSystem();

      File f = new File(orclHome + File.separator + "bin" + File.separator +
                        nativeSystem.getExeName("oracle"));

      if ( f.exists() )
      { // Validate against the actual RDBMS oracle user
        checkOracleUser(orclHome);
      }
      else if ( !hasHAPrivilege() )
      { // Validate against the ocrKeyOwner
        String myUser = getCurrentUser();

        if (myUser != null && !myUser.equalsIgnoreCase(ocrKeyOwner))
        {
          throw new UtilException(NLSMessage.getMisMatchOracleUser(myUser,
                                                                   ocrKeyOwner,
                                                                   orclHome));
        }
      }
    }

    /**
     * Switches the process identity through the context, with a null SID replaced by NULLSID;
     * unlike getOracleUser, it does not check that the home directory exists before delegating.
     */
    public void becomeOracleUser(String oracleHome, String oracleSID)
        throws UtilException, InsufficientPrivilegeException,
        UserNotFoundException, IllegalArgumentException
    {
        HASDebug.assertStringArgument(oracleHome, "oracleHome");

        assertCtxNotNull();

        if (oracleSID == null)
            oracleSID = NULLSID;

        try
        {
            m_ctx.becomeOracleUser(oracleHome, oracleSID);

        } catch (HASContextException hasce)
        {
            handleUnexpectedException(hasce);

        }
    }

    /**
     * Only switches when the caller is not already privileged; a UtilException from the
     * hasHAPrivilege test is not caught here and propagates unchanged.
     */
    public void revertToHAPrivilegedUser() throws UtilException,
        InsufficientPrivilegeException
    {
        assertCtxNotNull();

        try
        {
            if (!hasHAPrivilege()){
                m_ctx.becomeHAPrivilegedUser();
            }
        } catch (HASContextException hasce)
        {
            handleUnexpectedException(hasce);
        }
    }

    /**
     * Chains getCRSHome into getOracleUser, so the CRS home must be an existing directory or the
     * home check in getOracleUser throws.
     */
    public String getCRSUser() throws UtilException, NotFoundException,
        UserNotFoundException
    {
      String home = getCRSHome();

      Trace.out("getCRSHome: ret=" + home);
      return getOracleUser(home, null);
    }

    public String getCRSHome() throws UtilException, NotFoundException
    {
        assertCtxNotNull();

        try
        {
            String home = m_ctx.getCRSHome();
            Trace.out("getCRSHome: ret=" + home);

            return home;

        } catch (HASContextException hasce)
        {
            handleUnexpectedException(hasce);
            return null;
        }
    }

    public String getOrabaseHome(String oracleHome) throws UtilException
    {
        assertCtxNotNull();

        try
        {
            String orabasehome = m_ctx.getOrabaseHome(oracleHome);
            Trace.out("getOrabaseHome ret=" + orabasehome);

            return orabasehome;

        } catch (HASContextException hasce)
        {
            handleUnexpectedException(hasce);
            return null;
        }
    }

    /**
     * The count is returned only after checkResult finds no error. A context failure is wrapped
     * directly instead of through handleUnexpectedException, with the same resulting message and
     * cause.
     */
    public int getMaxServices() throws UtilException
    {
      assertCtxNotNull();

      try
      {
        HASNativeResult result = new HASNativeResult();
        int maxsvcs = 0;

        synchronized(HASContext.srvmlibSync)
        {
          maxsvcs = UtilNative.getMaxServices(result);
        }
        m_ctx.checkResult(result);

        return maxsvcs;
      }
      catch (HASContextException e)
      {
        throw new UtilException(e.getMessage(), e);
      }
    }

  /**
   * Same pattern as getMaxServices: native call under the library lock, then checkResult before
   * the host name is returned.
   */
  public String getLocalHostName() throws UtilException
  {
    assertCtxNotNull();

    try
    {
      HASNativeResult result = new HASNativeResult();
      String localHost = null;

    synchronized(HASContext.srvmlibSync)
      {
        localHost = UtilNative.getLocalHostName(result);
      }
      m_ctx.checkResult(result);
      return localHost;

    }
    catch (HASContextException hasce)
    {
      handleUnexpectedException(hasce);
    return null;
    }
  }

  /**
   * Forwards a message number and its argument to the native alert log; a native error surfaces
   * through checkResult.
   */
  public void writeToAlertLog(int msgNumber, String arg) throws UtilException
  {
    assertCtxNotNull();

    try
    {
      HASNativeResult result = new HASNativeResult();
      synchronized(HASContext.srvmlibSync)
      {
        UtilNative.writeToAlertLog(result, msgNumber, arg);
      }
      m_ctx.checkResult(result);
    }
    catch (HASContextException hasce)
    {
      handleUnexpectedException(hasce);
    }
  }

  public void terminateAlertLogContext() throws UtilException
  {
    assertCtxNotNull();

    try
    {
      HASNativeResult result = new HASNativeResult();
      synchronized(HASContext.srvmlibSync)
      {
        UtilNative.terminateAlertLogContext(result);
      }
    }
    catch (HASContextException hasce)
    {
      handleUnexpectedException(hasce);
    }
  }

  public boolean isUserValid(String userName) throws UtilException
  {
    assertCtxNotNull();
    try
    {
          return m_ctx.isUserValid(userName);
    }
    catch (HASContextException hasce)
    {
         handleUnexpectedException(hasce);
         return false;
    }
  }

  /**
   * The 0 after the catch is never returned, because handleUnexpectedException always throws.
   */
  public int getTargetHubSize() throws UtilException
  {
      assertCtxNotNull();
      try
      {
          HASNativeResult result      = new HASNativeResult();
          int targetHubSize;

          synchronized(HASContext.srvmlibSync)
          {
              targetHubSize = UtilNative.getTargetHubSize(result);
          }
          m_ctx.checkResult(result);

          return targetHubSize;
      }
      catch (HASContextException hasce)
      {
          handleUnexpectedException(hasce);
          return 0;
      }
  }
  /**
   * Releases every reference registered in ctx at once, then shuts down the SRVM context. The keys
   * are copied into a list first, because removing from the Hashtable while its keySet iterator is
   * live would make the next iteration step throw ConcurrentModificationException. The emptied
   * table is written back, releaseInstance2 runs, then SRVMContext.term, all under srvmlibSync.
   * With an empty table, nothing is released and SRVMContext is left running.
   */
  public static void releaseAllHASContext(HASContext ctx)
      throws UtilException
    {
      Hashtable ht = null;
      List refs = new ArrayList();

      try
      {
        synchronized(HASContext.srvmlibSync)
        {
          ht = ctx.getReferenceTable();
          Iterator iter = ht.keySet().iterator();
          while (iter.hasNext())
          {
            Object ref = iter.next();
            refs.add(ref);
          }

          if (refs.size() > 0)
          {
            for (Object ref : refs)
            {
              Trace.out("Releasing ref =" + ref);
              ht.remove(ref);
            }

            ctx.setReferenceTable(ht);
            ctx.releaseInstance2();
            Trace.out("Ternminating SRVMContext");
            SRVMContext sctx = SRVMContext.getInstance();
            sctx.term();
          }

          refs = null;
        }
      }
      catch (SRVMContextException sce)
      {
        Trace.out(sce.getMessage());
        throw new UtilException(sce);
      }
      catch (HASContextException hasce)
      {
        throw new UtilException(hasce);
      }
      finally
      {
        refs = null;
      }
    }

  /**
   * Write message to CA log under the default facility.
   * @param msgID  The id of the message to be logged.
   * @param arg    The argument to be substituted in the string to be logged.
   */
  public static void writeToCALog(int msgID, String arg)
  {

    // Leaves cluster, node and CRS home null so the full overload resolves them, and logs under
    // the default product and facility; failures are only traced and never reach the caller.
    try
    {
      Util.writeToCALog(null, null, null, PRSR_PRODUCT_NAME, PRSR_FACILITY, msgID, arg);
    } catch (UtilException ue)
    {
      // Just Ignore this Exception
      Trace.out("Ignore the exception " + ue.getMessage());
    }
  }



 /**
  * Write message to CA log.
  * @param facility The facility under which the message should be logged.
  * @param msgID  The id of the message to be logged.
  * @param arg    The argument to be substituted in the string to be logged.
  */

  public static void writeToCALog(String facility, int msgID, String arg)
  {
    // Like the overload above but with a caller-chosen facility; failures are again only traced.
    try
    {
      Util.writeToCALog(null, null, null, PRSR_PRODUCT_NAME, facility, msgID, arg);
    } catch (UtilException ue)
    {
      // Just Ignore this Exception
      Trace.out("Ignore the exception " + ue.getMessage());
    }
  }

  /**
   * Initialize the CA Log.
   */
  public static void initCALog()
    throws UtilException
  {
    Trace.out("In initCALog ...");
    // Only a HASContextException is wrapped here; a UtilException declared by the native call
    // propagates as it is.
    try
    {
      HASNativeResult result = new HASNativeResult();
      synchronized(HASContext.srvmlibSync)
      {
        UtilNative.initCALog(result);
      }

    }
    catch (HASContextException ex)
    {
      throw new UtilException(ex);
    }
  }

  /**
   * Uninitialize the CA Log
   */
  public static void termCALog()
  {
    Trace.out("In termCALog ...");
    // Every failure is traced and dropped, so callers can run this during cleanup without handling
    // errors.
    try
    {
      HASNativeResult result = new HASNativeResult();
      synchronized(HASContext.srvmlibSync)
      {
        UtilNative.termCALog(result);
      }

    }
    catch (HASContextException | UtilException ex)
    {
      Trace.out("Got Exception: " + ex.getMessage());
      // Ignore this Exception
    }
  }

  /**
   * Being static synchronized, this locks Util.class, so concurrent callers cannot interleave
   * their updates to the s_* fields between resolution and the native call; srvmlibSync is taken
   * inside it, giving the lock order Util.class then srvmlibSync. When all three location
   * arguments are given, they are used as they are, without asking whether this is a cluster.
   */
  public static synchronized void writeToCALog(String clusterName, String nodeName,
                                  String crsHome,
                                  String product, String facility,
                                  int msgID, String arg) throws UtilException
  {
    Trace.out("In writeToCALog ...");
    try
    {

      /**
       * Resolve any missing CRS home, cluster name or node name
       */
      if ((clusterName == null) || (nodeName == null) || (crsHome == null))
      {

        // In a cluster, the CRS home comes from ClusterwareInfo for a new Version, the cluster
        // name is looked up from that resolved home, and the node comes from
        // Cluster.getLocalNode(). Outside a cluster, the name defaults to "ha", the node comes
        // from Utils.getLocalHost(), and s_crsHome keeps its previous value. Example: in a cluster
        // with ("c1", null, "/u01/grid"), the message is logged for cluster "c1" on the node from
        // getLocalNode().
        if (Cluster.isCluster())
        {

          ClusterwareInfo clusterInfo = new ClusterwareInfo();

          if (crsHome == null)
          {
            s_crsHome = clusterInfo.getCRSHome(new Version());
          } else
            s_crsHome = crsHome;

          if (clusterName == null)
            s_clusterName = clusterInfo.getClusterName(s_crsHome);
          else
            s_clusterName = clusterName;

          if (nodeName == null)
            s_nodeName = Cluster.getLocalNode();
          else
            s_nodeName = nodeName;
        } else
        {
          // non-cluster case

          if (clusterName == null)
            s_clusterName = "ha";
          else
            s_clusterName = clusterName;

          if (nodeName == null)
            s_nodeName = Utils.getLocalHost();
          else
            s_nodeName = nodeName;
        }
      } else
      {
        s_crsHome = crsHome;
        s_clusterName = clusterName;
        s_nodeName = nodeName;
      }

      Trace.out("s_nodeName is " + s_nodeName + ", s_clusterName is " +
               s_clusterName + ", product is " + product + ", facility is " +
               facility + ", msgID is " + msgID + ", arg is " + arg);

      HASNativeResult result = new HASNativeResult();
      synchronized(HASContext.srvmlibSync)
      {
        // Only node, cluster, product, facility, id and argument reach the native log; the CRS
        // home serves solely to find the cluster name.
        UtilNative.writeToCALog(result, s_nodeName, s_clusterName, 
                                     product, facility, msgID, arg);
      }
    }

    catch (InstallException | ClusterException | HASContextException | UnknownHostException ex)
    {
      // Cluster lookup, install, host-name and context failures are all rethrown as a
      // UtilException built from the caught exception.
      throw new UtilException(ex);
    }
  }
}
