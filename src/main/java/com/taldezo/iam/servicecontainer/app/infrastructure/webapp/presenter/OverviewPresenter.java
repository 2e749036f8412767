/*
 * Supplies the figures for the server overview page, each already turned into a display string.
 * Server values come through the model's getServer, so the presenter holds no state beyond the
 * model, while memory figures come straight from ServerStatistics.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.webapp.presenter;

import com.taldezo.iam.servicecontainer.app.application.configuration.Server;
import com.taldezo.iam.servicecontainer.app.infrastructure.server.ServerStatistics;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.model.ServiceContainerModel;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class OverviewPresenter {

	private final ServiceContainerModel model;

	public String getServerUptime() {
		return ServerStatistics.getServerUptimeString(getServer());
	}

	public String getNumberOfLoadedServices() {
		return Integer.toString(getServer().getNumberOfLoadedServices());
	}

	public String getNumberOfRunningServices() {
		// The running-service count is a long and the loaded count an int, hence the different
		// toString calls.
		return Long.toString(getServer().getNumberOfRunningServices());
	}

	public String getTotalMemory() {
		return ServerStatistics.getTotalMemoryString();
	}

	public String getUsedMemory() {
		return ServerStatistics.getUsedMemoryString();
	}

	public String getFreeMemory() {
		return ServerStatistics.getFreeMemoryString();
	}

	public String getNumberOfThreads() {
		return Integer.toString(getServer().getNumberOfThreads());
	}

	public String getNumberOfWorkingThreads() {
		return Integer.toString(getServer().getNumberOfWorkingThreads());
	}

	public String getNumberOfSleepingThreads() {
		return Integer.toString(getServer().getNumberOfSleepingThreads());
	}

	/**
	 * Reads the server on each call, so every getter reflects the current state.
	 */
	private Server getServer() {
		return model.getServer();
	}

	@SuppressFBWarnings(justification = "generated code")
	public OverviewPresenter(ServiceContainerModel model) {
		this.model = model;
	}
}
