/*
 * Exercises Util against the live system: owner and group of a home, the caller's identity and
 * privilege, switching to a home's owner and back, CRS settings, limits, host name, daemons, alert
 * logs and context release. Each test gets a fresh temporary home owned by nobody and that user's
 * primary group, and destroys its Util afterwards. Several expected values come from environment
 * variables (CRS_HOME, HAS_MAX_SERVICES, HAS_TARGET_HUB_SIZE, HAS_ALERT_LOG, HAS_CA_LOG) that the
 * run must set.
 */
package oracle.ops.mgmt.has;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.UserPrincipalLookupService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs as root, as CI does; the home is a directory owned by nobody and nobody's primary group.
 */
class UtilTest
{
  /**
   * JUnit creates and deletes this directory for each test.
   */
  @TempDir
  Path m_homePath;

  private String m_home;
  private String m_homeGroup;
  private Util   m_util;

  @BeforeEach
  void setUp() throws Exception
  {
    m_util = new Util();
    // Taken from Util's own getPrimaryGroup, so an error there shows up in every test.
    m_homeGroup = m_util.getPrimaryGroup("nobody");
    UserPrincipalLookupService lookup = FileSystems.getDefault().getUserPrincipalLookupService();
    Files.setOwner(m_homePath, lookup.lookupPrincipalByName("nobody"));
    Files.setAttribute(m_homePath, "posix:group", lookup.lookupPrincipalByGroupName(m_homeGroup));
    m_home = m_homePath.toString();
  }

  @AfterEach
  void tearDown() throws Exception
  {
    // After destroy this Util is unusable; later calls throw IllegalStateException, as
    // destroyedUtilFailsTheContextAssertion checks.
    m_util.destroy();
  }

  @Test
  void ownerAndGroupOfAHome() throws Exception
  {
    assertEquals("nobody", m_util.getOracleUser(m_home, null));
    assertEquals(m_homeGroup, m_util.getOracleGroup(m_home));
    // A path under the home that does not exist gives the no-such-home message naming that path.
    String missing = m_home + "/missing";
    UtilException e = assertThrows(UtilException.class, () -> m_util.getOracleGroup(missing));
    assertEquals(NLSMessage.getNoSuchOracleHome(missing), e.getMessage());
  }

  @Test
  void whoTheCallerIs() throws Exception
  {
    String me = System.getProperty("user.name");
    assertEquals(me, m_util.getCurrentUser());
    String group = m_util.getCurrentUserPrimaryGroup();
    assertEquals(group, m_util.getPrimaryGroup(me));
    assertTrue(m_util.isGroupMember(me, group));
    // nobody is expected not to belong to root's group.
    assertFalse(m_util.isGroupMember("nobody", "root"));
    assertTrue(m_util.isUserValid("nobody"));
    assertFalse(m_util.isUserValid("no-such-user"));
    assertThrows(UserNotFoundException.class, () -> m_util.getPrimaryGroup("no-such-user"));
  }

  @Test
  void privilege() throws Exception
  {
    assertTrue(m_util.hasHAPrivilege());
  }

  @Test
  void checkOracleUserExemptsOnlyAPrivilegedCaller() throws Exception
  {
    // Root passes without the flag even though nobody owns the home; with true the check is made
    // anyway and names root as caller, nobody as owner.
    m_util.checkOracleUser(m_home);
    UtilException always =
      assertThrows(UtilException.class, () -> m_util.checkOracleUser(m_home, true));
    assertEquals(NLSMessage.getMisMatchOracleUser("root", "nobody", m_home), always.getMessage());

    UtilException notKeyOwner;
    // As nobody, a check against key owner root fails with caller and owner swapped.
    m_util.becomeOracleUser(m_home, null);
    try
    {
      notKeyOwner = assertThrows(UtilException.class, () -> m_util.checkOracleUser(m_home, "root"));
      // With bin/oracle in the home, the home's owner is checked instead of the key owner.
      Files.createFile(Files.createDirectory(m_homePath.resolve("bin")).resolve("oracle"));
      m_util.checkOracleUser(m_home, "root");
    }
    finally
    {
      // Reverting in finally keeps later tests running as root even when an assertion fails.
      m_util.revertToHAPrivilegedUser();
    }
    assertEquals(NLSMessage.getMisMatchOracleUser("nobody", "root", m_home),
                 notKeyOwner.getMessage());
  }

  @Test
  void switchIdentityAndBack() throws Exception
  {
    String user;
    boolean privileged;
    // Values are captured inside and asserted only after switching back, so a failed assertion
    // cannot leave the process running as nobody.
    m_util.becomeOracleUser(m_home, null);
    try
    {
      user = m_util.getCurrentUser();
      privileged = m_util.hasHAPrivilege();
    }
    finally
    {
      m_util.revertToHAPrivilegedUser();
    }
    assertEquals("nobody", user);
    // nobody lacks HA privilege, while root, back again, has it.
    assertFalse(privileged);
    assertEquals("root", m_util.getCurrentUser());
    assertTrue(m_util.hasHAPrivilege());
  }

  @Test
  void crsHomeAndItsUser() throws Exception
  {
    String crsHome = System.getenv("CRS_HOME");
    assertEquals(crsHome, m_util.getCRSHome());
    // The CRS user is the owner of the CRS_HOME directory.
    assertEquals(Files.getOwner(Paths.get(crsHome)).getName(), m_util.getCRSUser());
  }

  @Test
  void baseHomeOfAHome() throws Exception
  {
    // For this bare temporary home the base home is the home itself.
    assertEquals(m_home, m_util.getOrabaseHome(m_home));
    assertThrows(NotFoundException.class, () -> m_util.getOrabaseHome(m_home + "/missing"));
  }

  @Test
  void limits() throws Exception
  {
    assertEquals(Integer.parseInt(System.getenv("HAS_MAX_SERVICES")), m_util.getMaxServices());
    assertEquals(Integer.parseInt(System.getenv("HAS_TARGET_HUB_SIZE")), m_util.getTargetHubSize());
  }

  @Test
  void hostName() throws Exception
  {
    assertEquals(Files.readString(Paths.get("/proc/sys/kernel/hostname")).trim(),
                 m_util.getLocalHostName());
  }

  @Test
  void startADaemon() throws Exception
  {
    Path out = m_homePath.resolve("out");
    // The shell writes a temporary name and renames it, so the file appears only when complete and
    // the poll below never reads half a line.
    m_util.makeDaemon("/bin/sh", new String[]{"-c", "echo $GREETING > " + out + ".tmp && mv "
                                              + out + ".tmp " + out},
                      new String[]{"GREETING=hello"});
    // Polls up to 100 times at 100 ms, about 10 seconds, for the daemon's output.
    for (int i = 0; i < 100 && !Files.exists(out); i++)
      Thread.sleep(100);
    // echo adds the trailing newline; GREETING comes from the environment array passed as the
    // third argument.
    assertEquals("hello\n", Files.readString(out));

    String notExecutable = Files.createFile(m_homePath.resolve("plain")).toString();
    // A plain file, which has no execute permission, is refused with its path in the message.
    UtilException e = assertThrows(UtilException.class,
                                   () -> m_util.makeDaemon(notExecutable, null, null));
    assertTrue(e.getMessage().contains(notExecutable));
  }

  @Test
  void alertLog() throws Exception
  {
    String arg = "alert " + System.nanoTime();
    m_util.writeToAlertLog(7, arg);
    m_util.terminateAlertLogContext();
    // The expected line ends with the level and then the text, e.g. " 7 alert 123\n".
    assertTrue(Files.readString(Paths.get(System.getenv("HAS_ALERT_LOG"))).contains(" 7 " + arg + "\n"));
  }

  @Test
  void clusterAlertLog() throws Exception
  {
    String arg = "ca " + System.nanoTime(), node = m_util.getLocalHostName();
    Util.initCALog();
    // The short forms fill in this host, testcluster, opsm and, with no facility, proc; the long
    // form writes node, cluster, product and facility as given, leaving out the "/crs" home.
    Util.writeToCALog(11, arg);
    Util.writeToCALog("fac", 12, arg);
    Util.writeToCALog("cl", "node1", "/crs", "prod", "fac2", 13, arg);
    Util.termCALog();
    // After termCALog, writing fails with a UtilException.
    assertThrows(UtilException.class, () -> Util.writeToCALog("cl", "node1", "/crs", "p", "f", 14, arg));

    String log = Files.readString(Paths.get(System.getenv("HAS_CA_LOG")));
    assertTrue(log.contains(" " + node + " testcluster opsm proc 11 " + arg + "\n"));
    assertTrue(log.contains(" " + node + " testcluster opsm fac 12 " + arg + "\n"));
    assertTrue(log.contains(" node1 cl prod fac2 13 " + arg + "\n"));
  }

  @Test
  void destroyedUtilFailsTheContextAssertion() throws Exception
  {
    Util util = new Util();
    util.destroy();
    assertThrows(IllegalStateException.class, () -> util.getCurrentUser());
  }

  @Test
  void releaseAllFreesTheContextForAFreshStart() throws Exception
  {
    HASContext ctx = HASContext.getContext();
    Util.releaseAllHASContext(ctx);
    assertNull(HASContext.getContext());
    // The released context reports 0 references, and a new Util still works, running as root.
    assertEquals(0, ctx.getReferenceCount());
    assertEquals("root", new Util().getCurrentUser());
  }
}
