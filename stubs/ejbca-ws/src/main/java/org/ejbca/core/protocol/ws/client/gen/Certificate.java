// Stand-in for the EJBCA server's web service: a certificate as the service returns it.
package org.ejbca.core.protocol.ws.client.gen;

public class Certificate {

    /** The DER certificate as base64 text, held as bytes (as EJBCA sends it). */
    private final byte[] certificateData;

    /**
     * Package-private with no setter, unlike the generated JAXB class with its public constructor
     * and setter.
     */
    Certificate(byte[] certificateData) {
        this.certificateData = certificateData;
    }

    public byte[] getCertificateData() {
        return certificateData;
    }
}
