/*
 * Per-document switches for the dashboard panels, stored in the "dashboardsettings" collection,
 * with Lombok-generated accessors.
 */
package com.misario.pki.certman.model.dashboard;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Setter
@Getter
@NoArgsConstructor
@Document(collection = "dashboardsettings")
public class DashboardSettings {

    @Id
    private String id;

    /**
     * Each switch is package-private and starts as true, so a new instance shows every panel;
     * being Boolean wrappers, they can also be set to null through the setters.
     */
    Boolean showAllCerts = true;
    Boolean showAllActiveCerts = true;
    Boolean showAllRevokedCerts = true;
    Boolean showAllExpiredCerts = true;
    Boolean showCertsExpiringIn30Days = true;
    Boolean showCertsExpiringIn7Days = true;
    Boolean showCertsIssuedMonthly = true;
    Boolean showCertsExpiringWeekly = true;
    Boolean showCertsByHash = true;
    Boolean showCertsByAlg = true;
    Boolean showCertsByKeySize = true;
    Boolean showCertsByIssuers = true;

}
