/*
 * Admits a user to the web app by decrypting and checking a single sign-on ticket, then builds one
 * presenter per configured server service and keeps them in a map keyed by runtime identifier.
 * authenticateUserWithSsoTicket has to succeed before the session counts as logged in, and
 * isUserAlreadyLoggedIn reads that state back from the Vaadin session. createServicePresenters
 * fills the map that getViewForServicePresenter and initServicePresenters read, so it must run
 * before them. Server configuration always comes from Server.get().
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.webapp.model;

import com.taldezo.iam.common.domain.service.sso.AcceptedSsoTicketService;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;
import com.taldezo.iam.core.misc.util.ticket.codec.AES256DecryptionTicketDecoder;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;
import com.taldezo.iam.security.util.crypto.PBEWithSHA1andAES;
import com.taldezo.iam.servicecontainer.app.application.configuration.Server;
import com.taldezo.iam.servicecontainer.app.application.configuration.Service;
import com.taldezo.iam.servicecontainer.app.infrastructure.server.ManagableViaGUI;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.presenter.GenericServicePresenter;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.presenter.ServicePresenter;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.presenter.ServicePresenterFactory;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.view.GenericServiceView;
import com.vaadin.server.VaadinSession;

import java.util.Map;

public class ServiceContainerModel {
	private static final ELogger LOG = ELoggerFactory.getLogger(ServiceContainerModel.class);

	/**
	 * The caller supplies this map and it is filled in place, so the caller sees the same
	 * presenters; its keys are service runtime identifiers.
	 */
	private final Map<String, ServicePresenter<?, ?>> servicesToBePresented;

	public ServiceContainerModel(Map<String, ServicePresenter<?, ?>> servicesToBePresented) {
		this.servicesToBePresented = servicesToBePresented;
	}

	/**
	 * Order matters: decrypt, reject an expired ticket, reject a reused one, record the ticket as
	 * accepted, and only then write the session attributes. A ticket missing GSID or username has
	 * already been recorded as accepted when the exception is thrown, so it cannot be retried, and
	 * loggedIn stays unset.
	 */
	public void authenticateUserWithSsoTicket(String encryptedSsoTicketString) throws ServiceContainerException {
		AcceptedSsoTicketService acceptedSsoTicketService = getServer().getAcceptedSsoTicketsService();

		Ticket ticket = decryptTicket(encryptedSsoTicketString);

		// check if ticket is valid
		if (ticket.hasTicketExpired()) {
			String errorMessage = "The single sign on ticket used to access the Service Container webapplication has expired.";
			LOG.error(LogTypes.SERVER_INFO_SYS, errorMessage);
			throw new TicketExpiredException(errorMessage);
		}
		if (acceptedSsoTicketService.alreadyAccepted(ticket)) {
			String errorMessage = "The single sign on ticket used to access the Service Container webapplication was used before.";
			LOG.error(LogTypes.SERVER_INFO_SYS, errorMessage);
			throw new TicketAlreadyUsedException(errorMessage);
		}

		// Recording the ticket here makes any later use of the same ticket fail with
		// TicketAlreadyUsedException.
		acceptedSsoTicketService.accept(ticket);

		VaadinSession.getCurrent().setAttribute("GSID", ticket.getFirstValueForName("GSID").orElseThrow(
				() -> new UnknownServiceContainerException("No GSID in ticket")));
		VaadinSession.getCurrent().setAttribute("username", ticket.getFirstValueForName("username").orElseThrow(
				() -> new UnknownServiceContainerException("No username in ticket")));
		// Set last, so loggedIn becomes true only after both values were found.
		VaadinSession.getCurrent().setAttribute("loggedIn", true);
	}

	/**
	 * Builds a new decoder on every call from the server's shared secret, with authenticated
	 * encryption required and key-derivation iterations capped at the default maximum. Any
	 * TicketEncodingException becomes a DecryptionFailedException that keeps the cause.
	 */
	private Ticket decryptTicket(String encryptedSsoTicketString) throws DecryptionFailedException {
		AES256DecryptionTicketDecoder ticketDecoder = PluginPropertyBuilderInitializer.builder(
				AES256DecryptionTicketDecoder.AES256DecryptionTicketDecoderBuilder.class
		).maxPBKDF2Iterations(PBEWithSHA1andAES.DEFAULT_MAX_KDF_ITERATIONS).requireAuthenticatedEncryption(true)
				.password(getServer().getServiceContainerSharedSecret()).build();
		try {
			return ticketDecoder.decode(encryptedSsoTicketString, "UTF-8");
		} catch (TicketEncodingException e) {
			LOG.error(LogTypes.SERVER_INFO_SYS,
					"The single sign on ticket could not be decrypted. " +
							"Either the shared secrets (Service Container Shared Secret) between the admin tool and the service " +
							"container are not equal or the sso ticket is corrupt. " +
							"Please edit the property Service Container Shared Secret under Admin Tool and Service Container within " +
							"the configuration and make sure they are equal.");
			throw new DecryptionFailedException("The single sign on ticket could not be decrypted.", e);
		}
	}

	public boolean isUserAlreadyLoggedIn() {
		Boolean isLoggedIn = (Boolean) VaadinSession.getCurrent().getAttribute("loggedIn");
		// A missing attribute counts as not logged in.
		return isLoggedIn != null && isLoggedIn;
	}

	public void createServicePresenters() {
		// Clearing first drops presenters for services that are no longer configured; every call
		// creates new presenters and views.
		servicesToBePresented.clear();
		LOG.debug("Initializing " + getServer().getServices().length + " servicePresenters.");

		for (Service service : getServer().getServices()) {
			ServicePresenter<?, ?> servicePresenter;
			// Services implementing ManagableViaGUI choose their own presenter class; all others
			// get GenericServicePresenter.
			if (service instanceof ManagableViaGUI) {
				Class<? extends ServicePresenter<?, ?>> servicePresenterClass = ((ManagableViaGUI) service).getPresenterClass();
				LOG.info(LogTypes.SERVER_INFO_SYS, "service: " + service.getName() + ", presenter: " + servicePresenterClass);
				servicePresenter = ServicePresenterFactory.create(servicePresenterClass, service);
			} else {
				LOG.info(LogTypes.SERVER_INFO_SYS, "service: " + service.getName() + ", presenter: " + GenericServicePresenter.class);
				servicePresenter = ServicePresenterFactory.create(GenericServicePresenter.class, service);
			}
			// A duplicate runtime identifier overwrites the earlier presenter.
			servicesToBePresented.put(service.getRuntimeIdentifier(), servicePresenter);
		}
	}

	public Map<String, ServicePresenter<?, ?>> getServicesToBePresented() {
		return servicesToBePresented;
	}

	/**
	 * The key is the runtime identifier used in createServicePresenters; returns null when no
	 * presenter is registered under it.
	 */
	public GenericServiceView getViewForServicePresenter(String serviceName) {
		if (servicesToBePresented.get(serviceName) != null) {
			return servicesToBePresented.get(serviceName).getView();
		}
		return null;
	}

	/**
	 * Calls init on every view; the views exist only after createServicePresenters has run.
	 */
	public void initServicePresenters() {
		for (ServicePresenter<?, ?> servicePresenter : servicesToBePresented.values()) {
			servicePresenter.getView().init();
		}
	}

	public Server getServer() {
		return Server.get();
	}
}
