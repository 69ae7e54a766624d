package oracle.ops.mgmt.has;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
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
  @TempDir
  Path m_homePath;

  private String m_home;
  private String m_homeGroup;
  private Util   m_util;

  @BeforeEach
  void setUp() throws Exception
  {
    m_util = new Util();
    m_homeGroup = m_util.getPrimaryGroup("nobody");
    UserPrincipalLookupService lookup = FileSystems.getDefault().getUserPrincipalLookupService();
    Files.setOwner(m_homePath, lookup.lookupPrincipalByName("nobody"));
    Files.setAttribute(m_homePath, "posix:group", lookup.lookupPrincipalByGroupName(m_homeGroup));
    m_home = m_homePath.toString();
  }

  @AfterEach
  void tearDown() throws Exception
  {
    m_util.destroy();
  }

  @Test
  void ownerAndGroupOfAHome() throws Exception
  {
    assertEquals("nobody", m_util.getOracleUser(m_home, null));
    assertEquals(m_homeGroup, m_util.getOracleGroup(m_home));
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
    m_util.checkOracleUser(m_home);
    UtilException always =
      assertThrows(UtilException.class, () -> m_util.checkOracleUser(m_home, true));
    assertEquals(NLSMessage.getMisMatchOracleUser("root", "nobody", m_home), always.getMessage());

    UtilException notKeyOwner;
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
    assertFalse(privileged);
    assertEquals("root", m_util.getCurrentUser());
    assertTrue(m_util.hasHAPrivilege());
  }
}
