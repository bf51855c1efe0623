package com.misario.pki.ocspresponder.timers;

import com.misario.pki.ocspresponder.logs.TransThreadLocal;
import com.misario.pki.ocspresponder.logs.TransactionId;
import com.misario.pki.ocspresponder.model.RevokedCert;
import com.misario.pki.ocspresponder.repositories.RevokedCertsRepository;
import com.misario.pki.ocspresponder.service.RevokedInternalCerts;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class RevokedCertsTimer {

    @Autowired
    RevokedCertsRepository revokedCertsRepository;

    @Scheduled(fixedDelayString = "${cert.checkforrevoked.millisecs}")
    public void populateRevokedCerts() {
        TransThreadLocal.SetTransId(new TransactionId(""));
        // Revocations at or after the newest date already loaded are fetched, so a later record
        // with exactly that timestamp is picked up (AddCerts skips the ones already held). Before
        // anything is loaded, the fallback date from LastRevokedDate is used.
        List<RevokedCert> allCerts = revokedCertsRepository.findAllByDateRevokedGreaterThanEqual(RevokedInternalCerts.LastRevokedDate());

        RevokedInternalCerts.AddCerts(allCerts);
    }
}
