/*
 * Tests the shared, reference-counted HASContext: every caller gets one context, it is freed when
 * its last holder releases it, a client name reaches CRSNative on CLSCRS start, and checkResult
 * maps native result flags to exceptions. Each test begins with no context registered.
 */
package oracle.ops.mgmt.has;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;

import oracle.cluster.impl.crs.cops.CRSNative;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HASContextTest
{
  private Object m_ref = new Object();

  /** Every test starts with no context, whatever other tests left registered. */
  @BeforeEach
  void releaseAll() throws Exception
  {
    Util.releaseAllHASContext(HASContext.getInstance(0, m_ref));
    assertNull(HASContext.getContext());
  }

  @Test
  void contextIsSharedAndFreedWhenNoReferenceIsLeft() throws Exception
  {
    Object other = new Object();
    HASContext ctx = HASContext.getInstance(HASContext.PRSR_INIT_LSF, m_ref);
    // A second holder with other init flags gets the same object and raises the count to 2.
    assertSame(ctx, HASContext.getInstance(HASContext.PRSR_INIT_CLSS, other));
    assertEquals(2, ctx.getReferenceCount());

    ctx.releaseInstance(m_ref);
    ctx.releaseInstance2();
    // With the other holder still registered, releasing m_ref leaves the context in place.
    assertSame(ctx, HASContext.getContext());

    ctx.releaseInstance(other);
    ctx.releaseInstance2();
    assertNull(HASContext.getContext());
    // After the last release a fresh getInstance builds a new context.
    assertNotSame(ctx, HASContext.getInstance(0, m_ref));
  }

  @Test
  void clientNameIsHandedOnWhenCLSCRSStarts() throws Exception
  {
    HASContext.setClientGivenName("hastest");
    try
    {
      HASContext.getInstance(HASContext.PRSR_INIT_CLSCRS, m_ref);
    }
    finally
    {
      // Reset in finally so later tests don't hand the name on.
      HASContext.setClientGivenName(null);
    }
    Field name = CRSNative.class.getDeclaredField("s_clientName");
    name.setAccessible(true);
    assertEquals("hastest", name.get(null));
  }

  @Test
  void traceLevelsAreSet() throws Exception
  {
    HASContext ctx = HASContext.getInstance(0, m_ref);
    ctx.setCRSTraceLevel(2);
    ctx.setCSSTraceLevel(3);
  }

  @Test
  void checkResultTurnsFailuresIntoExceptions() throws Exception
  {
    HASContext ctx = HASContext.getInstance(0, m_ref);
    Exception cause = new Exception("native");
    HASNativeResult result = new HASNativeResult();

    // Every flag false and no exception gives the text of message 1002.
    assertEquals(ctx.getNLSMessage("1002"),
                 assertThrows(HASContextException.class, () -> ctx.checkResult(result)).getMessage());
    result.m_exception = cause;
    assertSame(cause, assertThrows(HASContextException.class, () -> ctx.checkResult(result)).getCause());

    result.m_status = true;
    // Status true but native result false: an exception still becomes the cause; without one the
    // message is the internal error text.
    assertSame(cause, assertThrows(HASContextException.class, () -> ctx.checkResult(result)).getCause());
    result.m_exception = null;
    HASContextException e = assertThrows(HASContextException.class, () -> ctx.checkResult(result));
    assertEquals(NLSMessage.getInternalErrorMessage(), e.getMessage());
    assertNull(e.getCause());

    // With both flags true checkResult returns without throwing.
    result.m_nativeResult = true;
    ctx.checkResult(result);
  }
}
