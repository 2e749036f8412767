/*
 * Provides shared lifecycle state for services: a running flag, a stop-request flag and a
 * per-instance runtime identifier. Subclasses set the running flag and clear the stop request
 * themselves. pleaseStop only raises the request, which is read back through isStopping.
 */
package com.taldezo.iam.servicecontainer.app.application.service;

import com.taldezo.iam.core.misc.util.SynchronizedBoolean;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginLoader;
import com.taldezo.iam.servicecontainer.app.application.configuration.Server;
import com.taldezo.iam.servicecontainer.app.application.configuration.Service;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractService implements Service {

	private final String runtimeIdentifier;
	private final SynchronizedBoolean pleaseStop = new SynchronizedBoolean(false);
	private final SynchronizedBoolean isRunning = new SynchronizedBoolean(false);
	private static final AtomicInteger COUNTER = new AtomicInteger(0);

	public AbstractService() {
		// Appends a counter shared across all service classes to the plugin display name. For
		// example, the third service created gets the suffix 3, so two instances of the same class
		// never get the same identifier.
		runtimeIdentifier = PluginLoader.getDisplayName(this.getClass()) + COUNTER.incrementAndGet();
	}

	protected void setRunning(boolean newIsRunning) {
		isRunning.setValue(newIsRunning);
	}

	@Override
	public boolean isRunning() {
		return isRunning.getValue();
	}

	@Override
	public void pleaseStop() {
		pleaseStop.setValue(true);
	}

	@Override
	public boolean isStopping() {
		return pleaseStop.getValue();
	}

	protected void setPleaseStopToFalse() {
		pleaseStop.setValue(false);
	}

	@Override
	public String getRuntimeIdentifier() {
		return runtimeIdentifier;
	}

	protected final Server getServer() throws IllegalStateException {
		return Server.get();
	}
}
