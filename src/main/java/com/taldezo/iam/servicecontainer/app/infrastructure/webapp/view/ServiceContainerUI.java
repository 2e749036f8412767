/*
 * Serves the browser UI on each Vaadin page load. init sets the session timeout, locale and page
 * title, then branches on whether the model reports a logged-in user. If it does and an sso
 * parameter is still in the URL, the browser is redirected to a URL without it. If it does without
 * that parameter, the log context is set up, a navigator with the content view is built, and the
 * UI joins the shared background updater. Without a logged-in user, a ticket in the URL is
 * authenticated and stripped by redirect, while a missing ticket or a failed authentication shows
 * an error view.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.webapp.view;

import com.taldezo.iam.common.domain.model.logs.CorrelationIdSettings;
import com.taldezo.iam.common.domain.model.request.ClientIp;
import com.taldezo.iam.common.domain.service.session.CorrelationIdService;
import com.taldezo.iam.common.infrastructure.request.HttpServletRequestInformationServiceImpl;
import com.taldezo.iam.common.infrastructure.session.CachingCorrelationIdService;
import com.taldezo.iam.common.infrastructure.session.CorrelationIdServiceImpl;
import com.taldezo.iam.common.infrastructure.session.LogContextInitializer;
import com.taldezo.iam.common.infrastructure.session.LogContextInitializerImpl;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.servicecontainer.app.application.configuration.Server;
import com.taldezo.iam.servicecontainer.app.infrastructure.server.Controller;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.model.ServiceContainerException;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.model.ServiceContainerModel;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.util.ErrorMessage;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.util.ServiceContainerVaadinTranslator;
import com.vaadin.annotations.Theme;
import com.vaadin.annotations.Widgetset;
import com.vaadin.navigator.Navigator;
import com.vaadin.server.Page;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinServletRequest;
import com.vaadin.server.VaadinSession;
import com.vaadin.server.WrappedSession;
import com.vaadin.ui.UI;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;
import java.util.Optional;
import java.util.TreeMap;

@Theme("medusa")
@Widgetset("com.vaadin.v7.Vaadin7WidgetSet")
public class ServiceContainerUI extends UI {

	/**
	 * The client polls every second, so changes the background updater makes through access()
	 * reach the browser without any user action.
	 */
	private static final int POLL_INTERVAL_IN_MILLIS = 1000;

	private static final String ERROR_VIEW = "error";
	/**
	 * An empty view name makes this the view the navigator shows when the URL carries no view
	 * fragment.
	 */
	public static final String CONTENT_VIEW = "";

	private final ServiceContainerModel serviceContainerModel = new ServiceContainerModel(new TreeMap<>());

	private Navigator navigator;
	private ContentView contentView;

	/**
	 * Initializes the ServiceContainerUI.
	 */
	@Override
	protected void init(VaadinRequest request) {
		// true creates the HTTP session if none exists yet, so the timeout is applied on the first
		// load too.
		setSessionIdleTimeout(request.getWrappedSession(true));
		initLanguage(request);

		Page.getCurrent().setTitle(ServiceContainerVaadinTranslator.translate("application.title"));

		if (serviceContainerModel.isUserAlreadyLoggedIn()) {
			if (request.getParameter("sso") != null) {
				redirectWithoutSsoTicketParameter(request);
			} else {
				initLogContext(request);
				handleRefresh();
				// Must follow handleRefresh: the updater calls getContentView().update on every
				// registered UI, which would hit a null view if this UI were registered first.
				ensureUpdateMechanism();
			}
		} else {
			handleFirstRequest(request);
		}
	}

	private void setSessionIdleTimeout(WrappedSession session) {
		// The configured duration is converted to whole seconds, e.g. 30 minutes gives 1800.
		// toIntExact throws ArithmeticException instead of wrapping if the seconds exceed int
		// range.
		session.setMaxInactiveInterval(Math.toIntExact(Config.getSessionIdleTimeout(ConfigurationContext.defaultContext()).toSeconds()));
	}

	private void ensureUpdateMechanism() {
		setPollInterval(POLL_INTERVAL_IN_MILLIS);

		ServiceContainerUiUpdaterThread uiUpdaterThread = Controller.getInstance().getUiUpdaterThread();
		uiUpdaterThread.addUI(this);
	}

	private void initLogContext(VaadinRequest request) {
		if (request instanceof VaadinServletRequest) {
			VaadinServletRequest vaadinServletRequest = (VaadinServletRequest) request;
			HttpServletRequest httpServletRequest = vaadinServletRequest.getHttpServletRequest();
			// The inner service is passed as a supplier bound to this request. The wrapper also
			// receives the request's session, which getSession() creates if it is absent.
			CorrelationIdService correlationIdService = new CachingCorrelationIdService(
					() -> new CorrelationIdServiceImpl(
							() -> httpServletRequest,
							() -> new HttpServletRequestInformationServiceImpl(() -> httpServletRequest),
							ServiceContainerUI::getCorrelationIdSettings
					),
					httpServletRequest::getSession
			);
			LogContextInitializer logContextInitializer = logContextInitializer(request, httpServletRequest, correlationIdService);
			logContextInitializer.ensureInitialized();
		}
	}

	private static LogContextInitializer logContextInitializer(VaadinRequest request, HttpServletRequest httpServletRequest, CorrelationIdService correlationIdService) {
		return new LogContextInitializerImpl(
				() -> httpServletRequest,
				correlationIdService::determineNewSessionId,
				correlationIdService::determineRequestId,
				() -> new ClientIp(request.getRemoteAddr()),
				correlationIdService::determineCorrelationId
		);
	}

	/**
	 * Empty when the server has no correlation-id config; otherwise copies its header name and
	 * validation pattern into the settings.
	 */
	private static Optional<CorrelationIdSettings> getCorrelationIdSettings() {
		return Server.get().getCorrelationIdSettingsConfig()
				.map(config -> CorrelationIdSettings.builder()
						.headerName(config.getHeaderName())
						.validationPattern(config.getValidationPattern())
						.build());
	}

	private void handleFirstRequest(VaadinRequest request) {
		try {
			String ssoTicketString = request.getParameter("sso");
			if (ssoTicketString == null) {
				// No SSO ticket given: display the error view
				this.navigator = new Navigator(this, this);
				this.navigator.addView(ERROR_VIEW, new ErrorView(new ErrorMessage(ErrorMessage.ErrorCaption.AUTHENTICATION_FAILED_NO_TICKET_FOUND, ErrorMessage.ErrorDescription.AUTHENTICATION_FAILED_NO_TICKET_FOUND)));
				this.navigator.navigateTo(ERROR_VIEW);
			} else {
				// A failure here surfaces as ServiceContainerException and is handled below with
				// the exception's own error view; the redirect runs only if this call returns
				// normally.
				this.serviceContainerModel.authenticateUserWithSsoTicket(ssoTicketString);
				redirectWithoutSsoTicketParameter(request);
			}
		} catch (ServiceContainerException e) {
			// Display the corresponding error view
			this.navigator = new Navigator(this, this);
			this.navigator.addView(ERROR_VIEW, e.getErrorView());
			this.navigator.navigateTo(ERROR_VIEW);
		}
	}

	private void redirectWithoutSsoTicketParameter(VaadinRequest request) {
		String requestLanguage = request.getParameter("lang");
		// Builds a relative location such as serviceContainer?lang=de. With no lang parameter,
		// String.format writes the text null, which initLanguage maps to English on the next load.
		String serviceContainerSsoPathWithoutSsoTicket = String.format("%s?%s=%s", "serviceContainer", "lang", requestLanguage);
		// The browser loads the new location without the sso ticket, and that load comes back
		// through init.
		getUI().getPage().setLocation(serviceContainerSsoPathWithoutSsoTicket);
	}

	/**
	 * Replaces the navigator and content view on every logged-in page load; the content view is
	 * registered under the empty default name before its own init runs.
	 */
	private void handleRefresh() {
		this.navigator = new Navigator(this, this);
		this.contentView = new ContentView(this.navigator, this.serviceContainerModel);
		this.navigator.addView(CONTENT_VIEW, this.contentView);
		this.contentView.init();
	}

	/**
	 * Exact, case-sensitive match: de gives German and fr gives French. Anything else, including
	 * DE or a missing parameter, gives English.
	 */
	private void initLanguage(VaadinRequest request) {
		String requestLanguage = request.getParameter("lang");
		if (requestLanguage != null) {
			if ("de".equals(requestLanguage)) {
				VaadinSession.getCurrent().setLocale(Locale.GERMAN);
			} else if ("fr".equals(requestLanguage)) {
				VaadinSession.getCurrent().setLocale(Locale.FRENCH);
			} else {
				VaadinSession.getCurrent().setLocale(Locale.ENGLISH);
			}
		} else {
			VaadinSession.getCurrent().setLocale(Locale.ENGLISH);
		}
	}

	/**
	 * Package-private for the background updater; null on UIs that only showed an error view or
	 * redirected.
	 */
	ContentView getContentView() {
		return this.contentView;
	}

}
