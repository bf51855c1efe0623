/*
 * Reads and counts certificate documents in MongoDB for listings, expiry windows and audit
 * statistics. Find methods return certificates by issuer, subject, serial number, team or owner,
 * and count methods total them over date windows, revocation and renewal flags, and algorithm or
 * key size values. The second group repeats the counts with an extra ownerUsername equality,
 * restricting each total to one owner.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.certs.CertManCertificate;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface CertificateRepository extends MongoRepository<CertManCertificate, String> {

    // FIND
    @Query("{'issuerDn' : ?0 }")
    List<CertManCertificate> findByIssuer(String issuer);
    /**
     * Matches certificates whose enhancedKeyUsages field contains the given value.
     */
    List<CertManCertificate> findAllByEnhancedKeyUsagesIsContaining(String enhancedKeyUsage);
    /**
     * Has no filter, so it loads every certificate, sorted newest validFrom first.
     */
    List<CertManCertificate> findAllByOrderByValidFromDesc();
    /**
     * Both bounds are inclusive here ($gte, $lte), while the derived Between counts below use
     * exclusive bounds, so a certificate whose validTo equals a bound is returned here but not
     * counted there.
     */
    @Query("{'validTo' : {$gte: ?0, $lte: ?1}}")
    List<CertManCertificate> findExpiringBetween(Date startDate, Date endDate);
    /**
     * Compares the subject DN string exactly, so a differently formatted DN does not match; the
     * next method matches the Base64 DER form instead.
     */
    List<CertManCertificate> findCertManCertificateBySubjectDn(String subjectDn);
    List<CertManCertificate> findCertManCertificateBySubjectDnDerEncodedB64(String subjectDnB64);
    /**
     * Optional expects at most one certificate per CA id and serial number; Spring Data throws if
     * several match.
     */
    Optional<CertManCertificate> findCertManCertificateByCaIdAndSerialNumber(String caId, String serialNumber);
    List<CertManCertificate> findCertManCertificateByIssuerDnAndSerialNumber(String issuerDn, String serialNumber);
    /**
     * Builds an $in query; an empty teamIds list matches no certificates.
     */
    List<CertManCertificate> findCertManCertificatesByTeamIdIsIn(List<String> teamIds);
    List<CertManCertificate> findCertManCertificatesByOwnerUsername(String ownerUsername);

    // STATUS
    long countCertManCertificateByValidToBefore(Date validTo);
    /**
     * Before and After compare strictly. For example, passing the current time with revoked and
     * renewed both false counts certificates whose validTo is later, that are neither revoked nor
     * renewed. A certificate whose validTo equals that instant falls in neither this count nor the
     * Before count.
     */
    long countCertManCertificateByValidToAfterAndRevokedAndRenewed(Date validTo, Boolean revoked, Boolean renewed);
    long countCertManCertificateByValidToAfterAndRevoked(Date validTo, Boolean revoked);

    // EXPIRINGDAYS
    long countCertManCertificateByValidToBetween(Date validToStart, Date validToEnd);
    /**
     * Counts the same window as above, restricted to one renewed flag; passing false counts
     * certificates in the window that are not yet renewed.
     */
    long countCertManCertificateByValidToBetweenAndRenewed(Date validToStart, Date validToEnd, Boolean renewed);

    // ISSUEDDAYS
    long countCertManCertificateByValidFromBetween(Date validFromStart, Date validFromEnd);

    // CERT AUDIT SIGNATURE ALGORITHM
    long countCertManCertificateByValidToAfterAndSignatureAlgorithmAndRevoked(Date validTo, String sigAlg, Boolean revoked);

    // CERT AUDIT HASH ALGORITHM
    long countCertManCertificateByValidToAfterAndHashAlgorithmAndRevoked(Date validTo, String hashAlg, Boolean revoked);

    // CERT AUDIT KEY SIZE
    long countCertManCertificateByValidToAfterAndKeySizeAndRevoked(Date validTo, String keySize, Boolean revoked);


    /**
     * Counts one issuer DN's certificates whose validTo is after the date and whose revoked flag
     * matches; the DN must equal the stored string.
     */
    long countCertManCertificateByIssuerDnAndValidToAfterAndRevoked(String issuerDn, Date validTo, Boolean revoked);


    //////////////////
    // NON ADMIN USER
    //////////////////

    // STATUS
    long countCertManCertificateByValidToBeforeAndOwnerUsername(Date validTo, String username);
    /**
     * These owner counts mirror the admin counts above, each adding an equality condition on
     * ownerUsername.
     */
    long countCertManCertificateByValidToAfterAndRevokedAndRenewedAndOwnerUsername(Date validTo, Boolean revoked, Boolean renewed, String ownerUsername);
    long countCertManCertificateByValidToAfterAndRevokedAndOwnerUsername(Date validTo, Boolean revoked, String ownerUsername);

    // EXPIRINGDAYS
    long countCertManCertificateByValidToBetweenAndOwnerUsername(Date validToStart, Date validToEnd, String username);
    /**
     * Parameters bind in the order of the method name, so here the username comes before the
     * renewed flag.
     */
    long countCertManCertificateByValidToBetweenAndOwnerUsernameAndRenewed(Date validToStart, Date validToEnd, String username, Boolean renewed);

    // ISSUEDDAYS
    long countCertManCertificateByValidFromBetweenAndOwnerUsername(Date validFromStart, Date validFromEnd, String username);

    // CERT AUDIT SIGNATURE ALGORITHM
    long countCertManCertificateByValidToAfterAndSignatureAlgorithmAndRevokedAndOwnerUsername(Date validTo, String saName, Boolean revoked, String username);

    // CERT AUDIT HASH ALGORITHM
    long countCertManCertificateByValidToAfterAndHashAlgorithmAndRevokedAndOwnerUsername(Date validTo, String haName, Boolean revoked, String username);

    // CERT AUDIT KEY SIZE
    long countCertManCertificateByValidToAfterAndKeySizeAndRevokedAndOwnerUsername(Date validTo, String keySize, Boolean revoked, String username);

    /**
     * Issuer-scoped count for one owner, with the same strict After comparison on validTo.
     */
    long countCertManCertificateByIssuerDnAndValidToAfterAndRevokedAndOwnerUsername(String issuerDn, Date validTo, Boolean revoked, String username);
}
