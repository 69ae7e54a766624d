/*
 * Tests VIP's interface queries against the loopback interface lo and an unknown name, nosuchif0,
 * which each query rejects with a VIPException.
 */
package oracle.ops.mgmt.has;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class VIPTest
{
  private static final String NO_SUCH_IF = "nosuchif0";

  @Test
  void listsInterfacesWithTheirSubnets() throws Exception
  {
    // Each entry joins an interface name and its subnet with a space.
    assertTrue(Arrays.asList(new VIP().listInterfacesEx()).contains("lo 127.0.0.0"));
  }

  @Test
  void netMaskOfAnInterface() throws Exception
  {
    VIP vip = new VIP();
    assertEquals("255.0.0.0", vip.getNetMask("lo"));
    VIPException e = assertThrows(VIPException.class, () -> vip.getNetMask(NO_SUCH_IF));
    assertTrue(e.getMessage().contains(NO_SUCH_IF));
  }

  @Test
  void hardwareTypeOfAnInterface() throws Exception
  {
    VIP vip = new VIP();
    assertEquals(772, vip.getHwType("lo"));
    // The padded name " lo " is accepted and gives false, while the unknown name below throws.
    assertFalse(vip.isInfiniBandACLEnabled(" lo "));
    assertThrows(VIPException.class, () -> vip.getHwType(NO_SUCH_IF));
    assertThrows(VIPException.class, () -> vip.isInfiniBandACLEnabled(NO_SUCH_IF));
  }

  @Test
  void bridgeOrNot() throws Exception
  {
    VIP vip = new VIP();
    assertFalse(vip.isBridgeInterface("lo"));
    assertThrows(VIPException.class, () -> vip.isBridgeInterface(NO_SUCH_IF));
  }

  @Test
  void destroyedVIPFailsTheContextAssertion() throws Exception
  {
    VIP vip = new VIP();
    vip.destroy();
    // After destroy the context assertion fails as an unchecked IllegalStateException, not a
    // VIPException.
    assertThrows(IllegalStateException.class, () -> vip.getNetMask("lo"));
  }
}
