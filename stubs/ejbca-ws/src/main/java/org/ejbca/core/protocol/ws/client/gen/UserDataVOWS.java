// Stand-in for the EJBCA server's web service: the end entity a certificate is requested for.
package org.ejbca.core.protocol.ws.client.gen;

/**
 * Five fields with setters only; EJBCA's own generated class also has getters.
 */
public class UserDataVOWS {

    String username;
    String caName;
    String endEntityProfileName;
    String certificateProfileName;
    String subjectDN;

    public UserDataVOWS() {
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setCaName(String caName) {
        this.caName = caName;
    }

    public void setEndEntityProfileName(String endEntityProfileName) {
        this.endEntityProfileName = endEntityProfileName;
    }

    public void setCertificateProfileName(String certificateProfileName) {
        this.certificateProfileName = certificateProfileName;
    }

    public void setSubjectDN(String subjectDN) {
        this.subjectDN = subjectDN;
    }
}
