/*
 * Holds a certificate returned by the certificate API. CertManagerService reads only getPemCert,
 * as the new signing certificate, and getId, which it keeps for later renewals of that
 * certificate.
 */
package com.misario.pki.ocspresponder.model.api;

public class CertificateResponse
{
    private String id;
    private String pemCert;
    private String p12Data;
    private String status;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getPemCert()
    {
        return pemCert;
    }

    public void setPemCert(String pemCert)
    {
        this.pemCert = pemCert;
    }

    public String getP12Data()
    {
        return p12Data;
    }

    public void setP12Data(String p12Data)
    {
        this.p12Data = p12Data;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }
}
