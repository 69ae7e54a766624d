/*
 * Exposes network interface queries (interface list, netmask, hardware type, InfiniBand ACL state
 * and bridge check) as VIPException-throwing calls backed by a HAS context. Every public query
 * first checks that the context is still held, then delegates to it, and rethrows any
 * HASContextException as a VIPException with the same message and cause.
 */
package oracle.ops.mgmt.has;

import oracle.ops.mgmt.nativesystem.SystemFactory;
import oracle.ops.mgmt.trace.Trace;

/**
 * Registers with the shared HASContext under module PRSR_INIT_CLSR and its own m_ref. The
 * registration is released by destroy() or finalize().
 */
public class VIP
{

    private HASContext m_ctx;
    private Object     m_ref = new Object();

    /**
     * A context failure surfaces as a VIPException with the HAS-init-failed message, so a
     * constructed VIP always starts with a context.
     */
    public VIP() throws VIPException
    {
        int moduleInit = HASContext.PRSR_INIT_CLSR;
        try
        {
            m_ctx = HASContext.getInstance(moduleInit, m_ref);

        } catch (HASContextException hce)
        {
            throw new VIPException(NLSMessage.getHASInitFailed(), hce);
        }

        Trace.out("VIP Instance created.");
    }

    /**
     * Releases the registration immediately; a Throwable from finalize comes back as a
     * VIPException carrying only its text.
     */
    public void destroy() throws VIPException
    {
        try
        {
            finalize();
            return;

        } catch (Throwable t)
        {
            throw new VIPException(t.toString());
        }
    }

    /**
     * m_ctx is cleared after a successful release, so a later destroy or the collector's finalize
     * does nothing.
     */
    protected void finalize() throws Throwable
    {
        Trace.out("VIP: finalized called for " + this);
        if (m_ctx != null)
        {
            m_ctx.releaseInstance(m_ref);
        }

        m_ctx = null;
    }

    private void assertCtxNotNull() throws VIPException
    {
        HASDebug.assertFunc(this, m_ctx != null, "ClusterAlias: ctx is null");
    }

    private void handleUnexpectedException(HASContextException hce) throws VIPException
    {
        throw new VIPException(hce.getMessage(), hce);
    }

    public String[] listInterfacesEx() throws VIPException
    {
        assertCtxNotNull();

        try
        {
            return m_ctx.listInterfacesEx();

        } catch (HASContextException hce)
        {
            handleUnexpectedException(hce);
            return null;
        }
    }

    public String getNetMask(String netIF) throws VIPException
    {
        assertCtxNotNull();

        try
        {
            return m_ctx.getNetMask(netIF);

        } catch (HASContextException hce)
        {
            handleUnexpectedException(hce);
            return null;
        }
    }

    /**
     * hwType starts at 0 but is only returned after a successful query, since the catch path
     * always throws.
     */
    public int getHwType(String interfaceName) throws VIPException
    {
        assertCtxNotNull();

        int hwType = 0;

        try
        {
            hwType = m_ctx.getHwType(interfaceName);
            Trace.out("getHwType ret=" + String.valueOf(hwType));

        } catch (HASContextException hasce)
        {
            handleUnexpectedException(hasce);
        }

        return hwType;
    }

    public boolean isInfiniBandACLEnabled(String interfaceName) throws VIPException
    {
        assertCtxNotNull();

        try
        {
            boolean isSecEnabled = m_ctx.isInfiniBandACLEnabled(interfaceName);
            Trace.out("isInfiniBandACLEnabled ret=" + String.valueOf(isSecEnabled));
            return isSecEnabled;

        } catch (HASContextException hasce)
        {
            handleUnexpectedException(hasce);
            return false;
        }
    }

    /**
     * Consults the context only when NativeSystem reports a Unix system; elsewhere it returns
     * false without querying anything.
     */
    public boolean isBridgeInterface(String interfaceName) throws VIPException
    {
        assertCtxNotNull();

        boolean isBridge = false;
        try
        {
            if (new SystemFactory().CreateSystem().isUnixSystem())
            {
                isBridge = m_ctx.isBridgeInterface(interfaceName);
                Trace.out("isBridgeInterface ret=" + String.valueOf(isBridge));
            }
        } catch (HASContextException hasce)
        {
            handleUnexpectedException(hasce);
        }

        return isBridge;
    }
}
