/*
 * Polls the repository for issued serial-number records newer than the last one seen and passes
 * each batch to IssuedCerts.AddCerts. Records come back ordered by id, so lastId moves to the last
 * record in the batch and the next poll fetches only newer ones.
 */
package com.misario.pki.ocspresponder.timers;

import com.misario.pki.ocspresponder.logs.TransThreadLocal;
import com.misario.pki.ocspresponder.logs.TransactionId;
import com.misario.pki.ocspresponder.model.IssuedSerialNumbers;
import com.misario.pki.ocspresponder.repositories.IssuedSerialNumsRepository;
import com.misario.pki.ocspresponder.service.IssuedCerts;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class IssuedCertsTimer {

    @Autowired
    IssuedSerialNumsRepository issuedSerialNumsRepository;

    /**
     * The first poll fetches every record whose id is greater than this starting value.
     */
    ObjectId lastId = new ObjectId("000000000000000000000001");

    @Scheduled(fixedDelayString = "${cert.checkforissued.millisecs}")
    public void populateIssuedCerts() {

        // An empty transaction id is set for this scheduler thread before any work is logged.
        TransThreadLocal.SetTransId(new TransactionId(""));
        // read serial numbers issued since the last check from the DB
        List<IssuedSerialNumbers> certs = issuedSerialNumsRepository.findAllByIdGreaterThanOrderById(lastId);

        if (certs != null && certs.size() > 0) {
            // lastId stays unchanged when a poll returns nothing, so the same window is queried
            // again.
            lastId = new ObjectId(certs.get(certs.size() - 1).getId()) ;
         }

        IssuedCerts.AddCerts(certs);

    }
}
