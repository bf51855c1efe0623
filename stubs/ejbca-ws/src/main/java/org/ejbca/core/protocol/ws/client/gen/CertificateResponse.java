// Stand-in for the EJBCA server's web service: the answer to a certificate request.
package org.ejbca.core.protocol.ws.client.gen;

public class CertificateResponse {

    /** The issued DER certificate as base64 text, held as bytes (as EJBCA sends it). */
    private final byte[] data;

    /**
     * Package-private with no setter, unlike the generated JAXB class with its public constructor
     * and setter.
     */
    CertificateResponse(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
