/*
 * Queues an email instead of delivering it: each call to the single-recipient send stores one
 * EmailToSend record with the text, a log line, the entry time and a not-failed flag.
 */
package com.misario.pki.acme.service;

import com.misario.pki.acme.model.db.EmailToSend;
import com.misario.pki.acme.repositories.EmailQueueRepository;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EmailService {

    @Autowired
    EmailQueueRepository emailQueueRepository;


    public void send(String to, String subject, String message) {
        // The log line repeats the full recipient, subject and message body.
        String logEntry = "Email sent to " + to + " with subject " + subject + " and message " + message;

        EmailToSend email = new EmailToSend();
        email.setTo(to);
        email.setSubject(subject);
        email.setMessage(message);
        email.setLogEntry(logEntry);
        email.setTimeEntered(new Date());
        email.setFailedToSend(false);

        emailQueueRepository.insert(email);
    }

    public void send(String[] to, String subject, String message) {

    }

}
