/*
 * Per-node scheduled jobs with no global lock: CRL generation every minute and task syncing every
 * ten minutes. The initialisedCrls flag is instance state that makes only the first CRL run after
 * start-up a forced one.
 */
package com.misario.pki.certman.timers;

import com.misario.pki.certman.service.TaskService;
import com.misario.pki.certman.service.ca.LocalCertificateService;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/************************************
 * Timer tasks that only have to run on a local node
 */
@Component
public class LocalAppTimerTasks
{
	private final LocalCertificateService localCertificateService;

	private final TaskService taskService;

	/**
	 * Set only after the forced call returns, so if that call throws, the next run forces again.
	 */
	private boolean initialisedCrls = false;

	public LocalAppTimerTasks(LocalCertificateService localCertificateService, TaskService taskService)
	{
		this.localCertificateService = localCertificateService;
		this.taskService = taskService;
	}

	@Scheduled(fixedDelay=60 * 1000, initialDelay = 45 * 1000)
	public void generateCrls()
	{
		if (initialisedCrls)
		{
			localCertificateService.generateCrls(false);
		}
		else
		{
			// force on first run
			localCertificateService.generateCrls(true);
			initialisedCrls = true;
		}
	}

	/**
	 * Every ten minutes, first 15 seconds after start-up.
	 */
	@Scheduled(fixedDelay=600 * 1000, initialDelay = 15 * 1000)
	public void syncTasks()
	{
		taskService.syncTasks();
	}
}
