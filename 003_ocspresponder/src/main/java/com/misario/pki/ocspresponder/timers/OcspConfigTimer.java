package com.misario.pki.ocspresponder.timers;

import com.misario.pki.ocspresponder.service.OcspConfigService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Calls the config service's update check on a fixed delay taken from a property, with no initial
 * delay, so the first check runs at startup.
 */
@Component
public class OcspConfigTimer {

    @Autowired
    OcspConfigService configService;

    @Scheduled(fixedDelayString = "${config.updatecheck.millisecs}")
    public void checkForConfigUpdates() {
        configService.checkForConfigUpdates();
    }
}
