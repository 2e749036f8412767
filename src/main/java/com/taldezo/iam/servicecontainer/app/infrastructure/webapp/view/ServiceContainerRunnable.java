package com.taldezo.iam.servicecontainer.app.infrastructure.webapp.view;

import com.taldezo.iam.base.misc.concurrent.ThreadUtils;
import com.taldezo.iam.core.misc.plugin.config.activation.StoppableRunnable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Background loop that refreshes every registered UI, then sleeps sleepInterval milliseconds,
 * until stopped.
 */
public class ServiceContainerRunnable extends StoppableRunnable {

	private final List<ServiceContainerUI> uis = new ArrayList<>();

	private final int sleepInterval;

	/**
	 * Interval in milliseconds between refresh passes.
	 */
	public ServiceContainerRunnable(int sleepInterval) {
		this.sleepInterval = sleepInterval;
	}

	@Override
	public void run() {
		while (!isStopped()) {
			updateUi();
			ThreadUtils.sleepInterruptibly(sleepInterval, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Synchronized with add(), so a UI registered mid-pass cannot break iteration of the plain
	 * ArrayList.
	 */
	private synchronized void updateUi() {
		Iterator<ServiceContainerUI> iterator = uis.iterator();
		while (iterator.hasNext()) {
			ServiceContainerUI serviceContainerUI = iterator.next();
			if (!serviceContainerUI.isAttached()) {
				/*
				 * UI has already been closed, so we can remove it from this thread. Note that the update below may throw a UIDetachedException.
				 * This may happen when the UI gets closed just at this point in time.
				 */
				iterator.remove();
				continue;
			}

			/*
			 * The views synchronize with the UI via access() because they mutate the UI's state from this background thread.
			 */
			try {
				serviceContainerUI.getContentView().update(serviceContainerUI);
			} catch (RuntimeException e) {
				if (serviceContainerUI.isAttached()) {
					throw e;
				}
				iterator.remove();
			}
		}
	}

	public synchronized void add(ServiceContainerUI serviceContainerUI) {
		uis.add(serviceContainerUI);
	}

}
