/*
 * Named background thread whose runnable refreshes every registered UI about once per second;
 * addUI forwards a UI to that runnable's list.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.webapp.view;

import com.taldezo.iam.core.misc.plugin.config.activation.StoppableThread;

public class ServiceContainerUiUpdaterThread extends StoppableThread {

	/**
	 * Interval in which all UIs are updated.
	 */
	private static final int SLEEP_INTERVAL_IN_MILLIS = 1_000;

	public ServiceContainerUiUpdaterThread() {
		super(new ServiceContainerRunnable(SLEEP_INTERVAL_IN_MILLIS), "ServiceContainerUiUpdaterThread");
	}

	public synchronized void addUI(ServiceContainerUI serviceContainerUI) {
		((ServiceContainerRunnable) getRunnable()).add(serviceContainerUI);
	}
}
