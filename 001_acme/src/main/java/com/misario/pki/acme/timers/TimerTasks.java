package com.misario.pki.acme.timers;

import com.misario.pki.acme.service.AcmeConfigService;
import com.misario.pki.acme.service.ChallengeValidator;
import com.misario.pki.acme.service.NonceService;
import com.misario.pki.acme.service.OrderService;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
// This class is responsible for all the timer tasks to be executed to validate
// challenges, remove expired nonces or orders, and to check for updated settings
public class TimerTasks
{
    @Autowired
    ChallengeValidator challengeValidator;

    @Autowired
    AcmeConfigService settingsService;

    @Autowired
    OrderService orderService;

    @Autowired
    NonceService nonceService;

    @Autowired
    AcmeConfigService acmeConfigService;

    // The main function is run at a fixed rate as defined by the value
    // of "fixedRate" in the annotation below.
    @PostConstruct
    @Scheduled(fixedRate = 5000) // every 5 seconds
    public void runChallengeValidator()
    {
        // Validation runs on its own thread, so the scheduler is not held while challenges are
        // checked. If one run takes longer than 5 seconds, runs can overlap. @PostConstruct also
        // triggers one run at startup, on top of the schedule.
        new Thread(()->{
            challengeValidator.validateChallenges();
        }).start();
    }

    // Another timer task that is run to delete expired orders
    @Scheduled(fixedRate = 61003) // every 1 minute
    public void deleteExpiredOrders()
    {
        orderService.removeExpiredOrders();
    }

    // Another timer task that is run to delete expired nonces
    @Scheduled(fixedRate = 31777) // every 30 seconds
    public void deleteExpiredNonces()
    {
        nonceService.removeExpiredNonces();
    }

    // Another timer task that is run to periodically check
    // for any updates to the configuration
    @Scheduled(initialDelay = 10000, fixedDelayString = "${config.updatecheck.millisecs:15000}")
    public void checkForConfigUpdates()
    {
        // With fixedDelay, the next check starts only after this one returns. The gap comes from
        // config.updatecheck.millisecs (default 15000), and the first check waits 10 seconds.
        acmeConfigService.checkForConfigUpdates();
    }

}
