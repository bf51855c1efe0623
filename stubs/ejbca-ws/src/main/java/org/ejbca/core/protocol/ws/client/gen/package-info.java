/**
 * Stand-in for the EJBCA server's web service (EJBCA's generated JAX-WS client package), holding only the
 * members the certificate manager's EjbcaCertificateService calls. No SOAP is spoken: each web-service URL
 * gets one in-memory "server" ({@link org.ejbca.core.protocol.ws.client.gen.EjbcaWS}) with its own RSA CAs,
 * which really sign the CSRs sent, return their chains, record revocations and list the profiles and CAs
 * they were set up with.
 */
package org.ejbca.core.protocol.ws.client.gen;
