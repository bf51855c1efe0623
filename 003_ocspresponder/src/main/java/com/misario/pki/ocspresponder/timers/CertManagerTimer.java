package com.misario.pki.ocspresponder.timers;

import com.misario.pki.ocspresponder.service.CertManagerService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Runs the certificate expiry check on a fixed delay taken from a property. The first run comes 30
 * seconds after startup, and each later run starts that delay after the previous one ends.
 */
@Component
public class CertManagerTimer {

    @Autowired
    CertManagerService certManService;

    @Scheduled(fixedDelayString = "${cert.renewalcheck.millisecs}", initialDelay = 30000)
    public void checkForExpiry() {
        certManService.checkForExpiry();
    }
}
