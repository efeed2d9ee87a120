/* Stand-in for IBM's JSSE security provider: a provider registered under the name IBMJSSE; it registers no
 * services, so the JDK's own JSSE does TLS. */
package com.ibm.jsse;

import java.security.Provider;

public class IBMJSSEProvider extends Provider
{
    private static final long serialVersionUID = 1L;

    public IBMJSSEProvider()
    {
        super("IBMJSSE", "1.0", "IBMJSSE stand-in provider (no services; TLS comes from the JDK's JSSE)");
    }
}
