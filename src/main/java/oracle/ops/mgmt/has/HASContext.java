/*
 * Process-wide singleton that loads the native HAS library, initialises SRVMContext and allocates
 * a native context for a bitmask of modules, then offers wrappers around native lookups.
 * getInstance works out which requested modules are not yet initialised, allocates them, sets the
 * static flags and records the caller's reference object in a shared table. Each wrapper fills a
 * fresh HASNativeResult while holding srvmlibSync and then hands it to checkResult, which turns a
 * failure into HASContextException. releaseInstance drops one reference; releaseInstance2 frees
 * the native context and clears every flag only once no references remain.
 */
package oracle.ops.mgmt.has;

import java.util.Hashtable;

import oracle.cluster.impl.crs.cops.CRSNative;
import oracle.cluster.util.SRVMContext;
import oracle.cluster.util.SRVMContextException;
import oracle.ops.mgmt.cluster.Constants;
import oracle.ops.mgmt.has.resource.PrkhMsgID;
import oracle.ops.mgmt.nativesystem.NativeException;
import oracle.ops.mgmt.nativesystem.NativeSystem;
import oracle.ops.mgmt.nativesystem.SystemFactory;
import oracle.ops.mgmt.nls.MessageBundle;
import oracle.ops.mgmt.trace.Trace;

public class HASContext implements Constants, PrkhMsgID
{
  /**
   * Module bits that are OR-ed into the mask given to allocHASContext; PRSR_INIT_ALL (0x7F) is the
   * OR of all seven bits below it.
   */
  public static final int PRSR_INIT_META    = 0x00000001;
  public static final int PRSR_INIT_LSF     = 0x00000002;
  public static final int PRSR_INIT_SCLS    = 0x00000004;
  public static final int PRSR_INIT_SLTS    = 0x00000008;
  public static final int PRSR_INIT_CLSS    = 0x00000010; 
  public static final int PRSR_INIT_CLSR    = 0x00000020;  
  public static final int PRSR_INIT_CLSCRS  = 0x00000040;
  public static final int PRSR_INIT_ALL     = 0x0000007F;

  /**
   * True once the module has been part of an allocation that passed checkResult; read and written
   * only under s_instanceLock, and reset together in releaseInstance2.
   */
  private static boolean  s_metaInit          = false; 
  private static boolean  s_lsfInit           = false;
  private static boolean  s_sclsInit          = false;
  private static boolean  s_sltsInit          = false;
  private static boolean  s_clssInit          = false;
  private static boolean  s_clsrInit          = false;
  private static boolean  s_clscrsInit          = false;
  
  /**
   * Package-visible lock held around native calls, so that UserGroup serialises its native calls
   * on the same monitor as this class.
   */
  static  Object          srvmlibSync = new Object(); 

  private static HASContext s_ctx = null;
   
  /**
   * Guards s_ctx, the module flags, the reference table and library loading.
   */
  private static Object s_instanceLock = new Object();
  /**
   * Read by getInstance only in the call that newly initialises CLSCRS, so a name set after that
   * takes effect only after releaseInstance2 has reset the flags.
   */
  private static String s_clientGivenName = null; 
  /**
   * Each caller's ref object is stored as both key and value; the table's size is the live
   * reference count.
   */
  private static Hashtable s_referenceTable; 
  
  private MessageBundle  m_rawMesgBdle = MessageBundle.getMessageBundle("Prkh");

  /**
   * Reached only from getInstance, which already holds s_instanceLock, so the nested lock in
   * loadLibrary re-enters the same monitor.
   */
  private HASContext(int moduleInit)
    throws HASContextException
  {
    // LSF is always added, so a mask of 0x04 (SCLS) reaches the native allocation as 0x06.
    int modInit = moduleInit | PRSR_INIT_LSF;

    Trace.out("moduleInit = "+moduleInit);

    m_rawMesgBdle.setPackage("oracle.ops.mgmt.has.resource");
    // The library must be loaded before SRVMContext and the native allocation are used.
    loadLibrary();
    
   
   try
   {
    SRVMContext  ctx = SRVMContext.getInstance();
     // If this fails, the constructor throws, s_ctx stays null and no module flag is set.
     ctx.init(true);

     Trace.out("Initialised SRVMContext");
   }
   catch(SRVMContextException sce)
   {
    Trace.out(sce.getMessage());
    throw new HASContextException(sce.getMessage());
   }

    HASNativeResult result = new HASNativeResult();
    HASContextNative.allocHASContext(modInit, result); 
    
    // A failed allocation throws from the constructor, so getInstance never stores a half-built
    // context.
    checkResult(result);
  }

  String getNLSMessage(String id)
  {
    return m_rawMesgBdle.getMessage(id, true);
  }

  String getNLSMessage(String id, String[] args)
  {
    return m_rawMesgBdle.getMessage(id, true, args);
  }

  /**
   * Because a ref is both key and value, registering the same ref twice still counts as one.
   */
  int getReferenceCount()
  {
    if (s_referenceTable == null)
      return 0;
    else
      return s_referenceTable.size();
  }
  public void setReferenceTable(Hashtable ht)
  {
    s_referenceTable = ht;
  }
  public Hashtable getReferenceTable()
  {
    return s_referenceTable;
  }
  public static String getClientGivenName()
  {
    return s_clientGivenName;
  }
  public static void setClientGivenName(String clientGivenName)
  {
    s_clientGivenName = clientGivenName;
  }

  public static HASContext getContext()
  {
    return s_ctx;
  }

  /**
   * Two levels of failure are checked in order. A false status means the native layer itself
   * failed: its exception is wrapped, or message 1002 is used if it has none. A false native
   * result means a lower-layer call failed: its exception is wrapped, or an internal error is
   * thrown whose debug text carries the OS error code and string.
   */
  public void checkResult(HASNativeResult result)
    throws HASContextException
  {
    // Exception occured in native layer
    if(!result.getStatus())
    {
      if(result.getException() == null)
        throw new HASContextException(getNLSMessage("1002"));
      else
        throw new HASContextException(
                  NLSMessage.getInternalErrorMessage(),
                  result.getException());
    }
      
    // Call failed in lower layers; wrap the reported exception if any.
    if(!result.getNativeResult())
    {
      if(result.getException() == null)
      {
        HASContextException hce = 
           new HASContextException(
               NLSMessage.getInternalErrorMessage());
           // The debug text carries the OS error code and string for diagnosis.
           hce.setDebugMessage("HAS Call Failed, no exception found. Result Data " + 
          result.getOSErrCode() + ": " + result.getOSString());
        throw hce;
      }
      else
        throw new HASContextException(
                    NLSMessage.getInternalErrorMessage(),
                    result.getException());
    }
  }

  /**
   * Loads the library first, so this can be called without a prior native allocation; the native
   * call runs under srvmlibSync.
   */
  public void setCRSTraceLevel(int traceLevel)
    throws HASContextException 
  {
    loadLibrary();

    HASNativeResult result = new HASNativeResult();
    synchronized (srvmlibSync)
    {
      HASContextNative.setCRSTraceLevel(result, traceLevel);
    }
    checkResult(result);
  }
  
  public void setCSSTraceLevel(int traceLevel)
    throws HASContextException 
  {
    loadLibrary();

    HASNativeResult result = new HASNativeResult();
    synchronized (srvmlibSync)
    {
      HASContextNative.setCSSTraceLevel(result, traceLevel);
    }
    checkResult(result);
  }
  
  
  /**
   * A new NativeSystem is created on each call, and loading is serialised on s_instanceLock; a
   * NativeException becomes message 1000 with the cause attached.
   */
  private void loadLibrary()
    throws HASContextException
  {
    NativeSystem nativeSystem = new SystemFactory().CreateSystem();

    synchronized(s_instanceLock)
    {
      try
      {
        nativeSystem.loadSRVMHASNativeLibrary();
      }
      catch(NativeException ne)
      {
        throw new HASContextException(
                     getNLSMessage("1000"),ne);
      }
    }
  }

  /**
   * The META and LSF bits in moduleInit are ignored; they are added whenever their flags are
   * false. For example, the first call with 0x06 builds the context with 0x07. A later call with
   * 0x10 allocates only 0x10 through allocHASContext. A repeat call with 0x06 computes 0, so no
   * native call is made and only ref is recorded.
   */
  public static HASContext getInstance(int moduleInit, Object ref)
    throws UnsatisfiedLinkError,
           HASContextException 
  {
    int localModuleInit = 0x00000000;
    
    synchronized(s_instanceLock)
    {
      if (!s_metaInit){
        localModuleInit = PRSR_INIT_META;
      }
      if (!s_lsfInit){
        localModuleInit |= PRSR_INIT_LSF;
      }
      
      if ((moduleInit & PRSR_INIT_SCLS) != 0 && !s_sclsInit)
        localModuleInit |= PRSR_INIT_SCLS;
      if ((moduleInit & PRSR_INIT_SLTS) != 0 && !s_sltsInit)
        localModuleInit |= PRSR_INIT_SLTS;
      if ((moduleInit & PRSR_INIT_CLSS) != 0 && !s_clssInit){
        localModuleInit |= PRSR_INIT_CLSS; 
      }
      if ((moduleInit & PRSR_INIT_CLSR) != 0 && !s_clsrInit){
        localModuleInit |= PRSR_INIT_CLSR; 
      }
      if ((moduleInit & PRSR_INIT_CLSCRS) != 0 && !s_clscrsInit){
        localModuleInit |= PRSR_INIT_CLSCRS; 
      }
      
      
      if (s_ctx == null || localModuleInit != 0x00000000)
      {
        if (s_ctx == null)
        {
          s_ctx = new HASContext(localModuleInit);
        }
        else
        {
          HASNativeResult result = new HASNativeResult();
          // Only the bits still missing are passed, so modules that are already set up are not
          // allocated again.
          HASContextNative.allocHASContext(localModuleInit, result); 
          s_ctx.checkResult(result);
        }
        
        // Flags are set only after allocation succeeded. If the constructor or checkResult throws,
        // the flags stay false and the next call retries.
        if ((localModuleInit & PRSR_INIT_META) != 0)
          s_metaInit = true;
        if ((localModuleInit & PRSR_INIT_LSF) != 0)
          s_lsfInit = true;
        if ((localModuleInit & PRSR_INIT_SCLS) != 0)
          s_sclsInit = true;
        if ((localModuleInit & PRSR_INIT_SLTS) != 0)
          s_sltsInit = true;
        if ((localModuleInit & PRSR_INIT_CLSS) != 0)
          s_clssInit = true;   
        if ((localModuleInit & PRSR_INIT_CLSR) != 0)
          s_clsrInit = true;
        if ((localModuleInit & PRSR_INIT_CLSCRS) != 0){
          
          // The client name is set only in the call that newly initialises CLSCRS, and only if it
          // is non-empty.
          if (s_clientGivenName != null && !s_clientGivenName.isEmpty()){
             Trace.out("Set client name to " + s_clientGivenName);
             try
             {
               NativeSystem nativeSystem = new SystemFactory().CreateSystem();
               // A NativeException here is only traced, and CLSCRS is still marked initialised
               // below.
               nativeSystem.loadSRVMHASNativeLibrary();
               CRSNative.setCRSClientName( s_clientGivenName );
             }
             catch (NativeException e)
             {
               Trace.out("get NativeException: " + e);
             }
             
          }
          
          s_clscrsInit = true;
        }
        
      }
    
      if (s_referenceTable == null)
        s_referenceTable = new Hashtable(); 
     
      // Hashtable rejects a null ref with NullPointerException; a ref is recorded even when no
      // allocation happened.
      s_referenceTable.put(ref,ref);
      
    }
      
    return s_ctx;
  }
  
  /**
   * Removes the reference only and never frees the native context; the table exists only after
   * getInstance has run at least once.
   */
  public void releaseInstance(Object ref) 
    throws HASContextException
  {
    synchronized(s_instanceLock)
    {
      s_referenceTable.remove(ref);
    }
  }
  
  /**
   * Frees the native context only when no references remain and a context exists. The flags are
   * cleared only if freeHASContext returns, while s_ctx is nulled in the finally block in every
   * case, so the next getInstance rebuilds the context through the constructor.
   */
  public void releaseInstance2() 
    throws HASContextException
  {
    synchronized(s_instanceLock)
    {
      if(s_referenceTable.size() == 0 && 
         s_ctx!= null)
      {
        try
        {
          HASNativeResult result = new HASNativeResult();
          HASContextNative.freeHASContext(result);
          s_metaInit = false;
          s_lsfInit = false;
          s_sclsInit = false;
          s_sltsInit = false;
          s_clssInit = false;  
          s_clsrInit = false;  
          s_clscrsInit = false;
          
        }
        finally
        {
          Trace.out("HAS Context released. Instance: " + s_referenceTable.size()); 
          s_ctx    = null;  
        }
      }
    }
  }

  /**
   * Always reports that cluster aliases are unsupported.
   */
  boolean isClusterAliasSupported()
  {
    return false;
  }

  /**
   * Like every wrapper below, the value is returned only after checkResult passes, so a native
   * failure throws instead of returning a partial value.
   */
  String getClusterName()
    throws HASContextException, ClusterUtilException
  {
    HASNativeResult result = new HASNativeResult();

    String clusterName = null;
    synchronized (srvmlibSync) {
      clusterName = ClusterUtilNative.getClusterName(result);
    }
    checkResult(result);

    return clusterName;
  }

  String[] listInterfacesEx()
    throws HASContextException, VIPException
  {
    // VIPNativeResult is passed to checkResult, which takes a HASNativeResult, so it must be a
    // subtype of it.
    VIPNativeResult result = new VIPNativeResult();

    String[] interfaces = null;
    synchronized (srvmlibSync) {
      interfaces = VIPNative.listNetInterfacesEx(result);
    }
    checkResult(result);

    return interfaces;
  }

  String getNetMask(String interfName)
    throws HASContextException, VIPException
  {
    VIPNativeResult result = new VIPNativeResult();

    String netmask = null;
    synchronized (srvmlibSync) {
      netmask = VIPNative.getNetMask(result, interfName);
    }
    checkResult(result);

    return netmask;
  }

  int getHwType(String interfName)
    throws HASContextException, VIPException
  {
    VIPNativeResult result = new VIPNativeResult();

    int hwType = 0;
    synchronized (srvmlibSync) {
      hwType = VIPNative.getHwType(result, interfName);
    }
    checkResult(result);

    return hwType;
  }

  boolean isInfiniBandACLEnabled(String interfName)
    throws HASContextException, VIPException
  {
    VIPNativeResult result = new VIPNativeResult();

    boolean isIBACL = false;

    synchronized (srvmlibSync) {
      // trim() runs before the native call, so a null name fails with NullPointerException before
      // any native code runs.
      isIBACL =
          VIPNative.isInfiniBandACLEnabled(result, interfName.trim());
    }
    checkResult(result);

    return isIBACL;
  }

  boolean isBridgeInterface(String interfName)
    throws HASContextException
  {
    VIPNativeResult result = new VIPNativeResult();

    boolean isBridge=false;

    synchronized (srvmlibSync) {
      isBridge =
          VIPNative.isBridgeInterface(result, interfName.trim());
    }
    checkResult(result);
    return isBridge;
  }

  /*
    @param oraHome oracle home
    @param oraSID oracle SID
  */
  String getOracleUser(String oraHome, String oraSID)
    throws HASContextException, UtilException
  {
    HASNativeResult result = new HASNativeResult();

    String user = null;
    synchronized (srvmlibSync) {
      user = UtilNative.getOracleUser(result, oraHome, oraSID);
    }

    checkResult(result);

    return user;
  }

  String getCurrentUser()
    throws HASContextException, UtilException
  {
    HASNativeResult result = new HASNativeResult();

    String user = null;
    synchronized (srvmlibSync) {
      user = UtilNative.getCurrentUser(result);
    }

    checkResult(result);

    return user;
  }

  String getCurrentUserPrimaryGroup()
    throws HASContextException, UtilException
  {
    HASNativeResult result = new HASNativeResult();

    String group = null;
    synchronized (srvmlibSync) {
      group = UtilNative.getCurrentUserPrimaryGroup(result);
    }

    checkResult(result);

    return group;
  }

  String getPrimaryGroup(String userName)
    throws HASContextException, UtilException
  {
    HASNativeResult result = new HASNativeResult();

    String group = null;
    synchronized (srvmlibSync) {
      group = UtilNative.getPrimaryGroup(result, userName);
    }

    checkResult(result);

    return group;
  }

  boolean isGroupMember(String userName, String groupName)
    throws HASContextException, UtilException
  {
    HASNativeResult result = new HASNativeResult();

    boolean isMbr = false;
    synchronized (srvmlibSync) {
      isMbr = UtilNative.isGroupMember(result, userName, groupName);
    }

    checkResult(result);

    return isMbr;
  }

  boolean hasHAPrivilege()
    throws HASContextException, UtilException
  {
    HASNativeResult result = new HASNativeResult();

    boolean hasPrivs = false;
    synchronized (srvmlibSync) {
      hasPrivs = UtilNative.hasHAPrivilege(result);
    }

    checkResult(result);

    return hasPrivs;
  }

  /*
    @param oraHome oracle home
    @param oraSID oracle SID
  */
  void becomeOracleUser(String oraHome, String oraSID)
    throws HASContextException, InsufficientPrivilegeException, UserNotFoundException, IllegalArgumentException
  {
    HASNativeResult result = new HASNativeResult();

    synchronized (srvmlibSync) {
      UtilNative.becomeOracleUser(result, oraHome, oraSID);
    }
    checkResult(result);
  }

  /*
  Switches to the HA privileged user.
  */
  void becomeHAPrivilegedUser()
    throws HASContextException, InsufficientPrivilegeException
  {
    HASNativeResult result = new HASNativeResult();

    synchronized (srvmlibSync) {
      UtilNative.becomeHAPrivilegedUser(result);
    }
    checkResult(result);
  }

  /**
   * Get CRS home
   *
   * @return    crs home path string 
   */

  String getCRSHome()
    throws HASContextException, UtilException, NotFoundException
  {
    HASNativeResult result = new HASNativeResult();

    String home = null;
    
    synchronized(srvmlibSync)
    {
      home  = UtilNative.getCRSHome(result);
    }
    
    // The raw value is traced before checkResult, so a null or partial home is still logged when
    // the call fails.
    Trace.out(home);
    checkResult(result);

    return home;
  }


  String getOrabaseHome(String oracleHome)
    throws HASContextException, UtilException
  {
    HASNativeResult result = new HASNativeResult();

    String obaseHome = null;
    
    synchronized(srvmlibSync)
    {
      obaseHome  = UtilNative.getOrabaseHome(result, oracleHome.trim());
    }

    Trace.out(obaseHome);
    checkResult(result);

    return obaseHome;
  }

  /**
   * The native call runs outside srvmlibSync, so postNodeDownEvent and every other native call
   * can take the lock while this waits.
   */
  void waitForNodeDownEvent()
    throws HASContextException, CLSREventException
  {
    HASNativeResult result = new HASNativeResult();

    CLSREventNative.waitForNodeDownEvent(result);

    checkResult(result);
  }

  /**
   * Holds srvmlibSync while posting; a thread in waitForNodeDownEvent does not hold it, so this
   * call is not blocked by that wait.
   */
  void postNodeDownEvent()
    throws HASContextException, CLSREventException
  {
    HASNativeResult result = new HASNativeResult();

    synchronized(srvmlibSync)
    {
      CLSREventNative.postNodeDownEvent(result);
    }

    checkResult(result);
  }

  boolean isUserValid(String userName)
    throws HASContextException, UtilException
  {
    HASNativeResult result = new HASNativeResult();

    boolean isUsr=false;

    synchronized(srvmlibSync)
    {
      isUsr = UtilNative.isUserValid(result, userName);
    }

    checkResult(result);

    return isUsr;
  }
}
