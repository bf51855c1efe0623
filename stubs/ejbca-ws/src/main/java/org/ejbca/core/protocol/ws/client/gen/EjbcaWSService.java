// Stand-in for the EJBCA server's web service: the service object, one in-memory server per web-service URL.
package org.ejbca.core.protocol.ws.client.gen;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

public class EjbcaWSService {

    /** The stand-in servers, keyed by web-service URL, so every client of one URL talks to the same CAs. */
    private static final Map<String, EjbcaWS> SERVERS = new ConcurrentHashMap<>();

    private final String url;

    /** The real service fetches the WSDL here; the stand-in only notes which server the URL names. */
    public EjbcaWSService(URL wsdlLocation, QName serviceName) {
        this.url = wsdlLocation.toString();
    }

    public EjbcaWS getEjbcaWSPort() {
        // CAs live only in this JVM, made on first use per URL; a real port calls the remote
        // server.
        return SERVERS.computeIfAbsent(url, u -> new EjbcaWS());
    }
}
