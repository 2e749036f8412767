/*
 * Base for presenters that pair one configured service with its view. ServicePresenterFactory
 * creates a presenter and then sets its view and service through the package-private setters, so
 * both are null until then and service-dependent methods need that binding first. startStop
 * toggles the service and writes an audit entry naming the session user.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.webapp.presenter;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginLoader;
import com.taldezo.iam.servicecontainer.app.application.configuration.Server;
import com.taldezo.iam.servicecontainer.app.application.configuration.Service;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.util.ServiceContainerVaadinTranslator;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.view.GenericServiceView;
import com.vaadin.server.VaadinSession;

public abstract class ServicePresenter<V extends GenericServiceView, S extends Service> {
	private S service;
	private V view;

	public String getDescription() {
		return PluginLoader.getDisplayName(service);
	}

	public String getName() {
		return PluginLoader.getDisplayName(service);
	}

	public boolean isRunning() {
		return service.isRunning();
	}

	public boolean isStopping() {
		return service.isStopping();
	}

	public S getService() {
		return service;
	}

	public V getView() {
		return view;
	}

	/**
	 * Names the view class that the factory instantiates; that class needs a public constructor
	 * taking this presenter type.
	 */
	abstract public Class<V> getViewClass();

	void setService(S service) {
		this.service = service;
	}

	void setView(V view) {
		this.view = view;
	}

	public String getThreadName() {
		return service.getThreadName();
	}

	/**
	 * Reads the running flag once to pick a direction: a running service is asked to stop,
	 * otherwise the server starts it. The audit entry records the request.
	 */
	public void startStop() {
		String username = (String) VaadinSession.getCurrent().getAttribute("username");
		if (service.isRunning()) {
			service.pleaseStop();
			logStatus(username, "stopped");
		} else {
			Server.get().startService(service);
			logStatus(username, "started");
		}
	}

	private void logStatus(String username, String status) {
		AuditLogger.log(ServicePresenter.class, LogTypes.SERVER_INFO_SYS,
				"User %s %s service %s.".formatted(LogUtil.logSafeQuote(username), status, LogUtil.quote(service.getName())));
	}

	/**
	 * Builds the key genericserviceview.stop-service or genericserviceview.start-service from the
	 * current running state and translates it.
	 */
	public String getStartStopServiceDescription() {
		return ServiceContainerVaadinTranslator.translate(String.format("genericserviceview.%s-service", isRunning() ? "stop" : "start"));
	}
}
