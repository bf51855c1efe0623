// Stand-in for the EJBCA server's web service: the fault sent when the caller may not use a CA.
package org.ejbca.core.protocol.ws.client.gen;

public class AuthorizationDeniedException_Exception extends Exception {

    /**
     * Takes only a message; the generated JAX-WS fault class also carries a fault bean, read
     * through getFaultInfo.
     */
    AuthorizationDeniedException_Exception(String message) {
        super(message);
    }
}
