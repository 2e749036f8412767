package com.taldezo.iam.core.misc.impl.sso;

import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.sso.IdentityPropagator;
import com.taldezo.iam.core.misc.sso.IdentityPropagatorException;
import com.taldezo.iam.core.misc.util.KeyValuePair;
import com.taldezo.iam.core.misc.util.ServletUtils;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.core.misc.util.ticket.TicketEncoder;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;
import com.taldezo.iam.core.misc.util.ticket.TicketService;
import com.taldezo.iam.core.misc.util.ticket.TicketServiceException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.plugin.api.config.LogTypes;

import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Creates and redirects the user to the application with an SSO ticket.
 *
 */
public abstract class SsoTicketIdentityPropagatorBase implements IdentityPropagator {

	private static final ELogger LOG = ELoggerFactory.getLogger(SsoTicketIdentityPropagatorBase.class);

	public static final String SSO_TICKET_KEY_USERNAME = "username";
	public static final String SSO_TICKET_KEY_ROLES = "roles";
	public static final String SSO_TICKET_KEY_REPRESENTER_ID = "representerId";

	private static final int MAX_URL_LENGTH = 2000;
	private static final int DEFAULT_TICKET_LIFETIME_IN_SECONDS = 5;
	private static final String DEFAULT_TICKET_PARAMETER_NAME = "sso";
	private static final String DEFAULT_FORWARD_LOCATION_PARAMETER = "Location";

	/**
	 * The {@link TicketEncoder} to use.
	 *
	 * @return the {@link TicketEncoder} to be used
	 */
	public abstract TicketEncoder getEncoder();

	/**
	 * Returns the ticket lifetime in seconds. The default is {@value DEFAULT_TICKET_LIFETIME_IN_SECONDS} seconds.
	 *
	 * @return this value will be used to calculate the ticket expiry date and setting it in the ticket.
	 */
	int getTicketLifetimeInSeconds() {
		return DEFAULT_TICKET_LIFETIME_IN_SECONDS;
	}

	/**
	 * Returns the ticket service to be used to create the ticket. If null, the standard ticket creation will be used.
	 *
	 * @return a ticket service implementation to be used to create the final ticket.
	 */
	@Nullable
	TicketService getAdditionalDataTicketService() {
		return null;
	}

	/**
	 * Returns additional data key-value-pairs to be stored within the SSO ticket.
	 *
	 * @return a list containing all additional key-value-pairs to be stored. Never <code>null</code>, but can contain
	 * 	no entries.
	 */
	List<KeyValuePair> getAdditionalDataKeyValuePairs() {
		return new ArrayList<>(0);
	}

	/**
	 * Returns the redirect URL.
	 *
	 * @return the back-end application URL to redirect to. If blank, the forward location URL will be used.
	 */
	@Nullable
	protected abstract String getRedirectUrl();

	/**
	 * Returns the GET parameter name for the ticket.
	 *
	 * @return {@value DEFAULT_TICKET_PARAMETER_NAME} by default.
	 */
	protected String getTicketParameterName() {
		return DEFAULT_TICKET_PARAMETER_NAME;
	}

	/**
	 * Returns the parameter name for keeping the forward location URL information.
	 *
	 * @return "{@value DEFAULT_FORWARD_LOCATION_PARAMETER}" by default.
	 */
	String getForwardLocationParameter() {
		return DEFAULT_FORWARD_LOCATION_PARAMETER;
	}

	@Override
	public final boolean propagateIdentity(final Authentee authentee, final HttpServletRequest request,
			final HttpServletResponse response, final List<KeyMultiValue> additionalInformationToPropagate,
			Map<String, Object> parameters) throws IdentityPropagatorException {

		// The forward location is checked before any ticket is built, so a request without it
		// never produces or logs a ticket.
		if (!parameters.containsKey("FORWARD_LOCATION")) {
			throw new IdentityPropagatorException(
					"Identity Propagation Parameters did not contain the forward location "
							+ "under the key FORWARD_LOCATION");
		}

		Ticket ssoTicket;
		// Expiry is fixed once from the current time; with the default 5 seconds, a ticket built
		// at time T expires at T+5s.
		Instant ticketExpiryDate = Instant.now().plusSeconds(getTicketLifetimeInSeconds());
		if (getAdditionalDataTicketService() != null) {
			// Copied so that adding the configured key-value pairs never changes the caller's
			// list.
			List<KeyMultiValue> additionalValues = new ArrayList<>(additionalInformationToPropagate);
			for (KeyValuePair kv : getAdditionalDataKeyValuePairs()) {
				additionalValues.add(new KeyMultiValue(kv.getKey(), kv.getValue()));
			}

			try {
				ssoTicket = getAdditionalDataTicketService().issueTicket(authentee, additionalValues);
				// Any expiry set by the additional data ticket service is replaced by the lifetime
				// of this propagator.
				ssoTicket.setExpiryDate(ticketExpiryDate);
			} catch (TicketServiceException e) {
				String errorMessage = "Ticket creation by additional data ticket service failed:" +
						e.getMessage();
				LOG.warn(LogTypes.PLUGIN_INFO, errorMessage, e);
				throw new IdentityPropagatorException(errorMessage, e);
			}
		} else {
			ssoTicket = new Ticket(ticketExpiryDate);
		}
		// Username and roles are added on both paths, so they are in every ticket, including those
		// from the additional data ticket service.
		ssoTicket.addKeyMultiValue(
				new KeyMultiValue(SSO_TICKET_KEY_USERNAME,
						IdentityPropagatorUtils.getUsernameFromMap(authentee, parameters)));
		ssoTicket.addKeyMultiValue(
				new KeyMultiValue(SSO_TICKET_KEY_ROLES,
						IdentityPropagatorUtils.getRolesFromMap(authentee, parameters)));
		// The unique id is generated after username and roles are added and before any representer
		// id.
		ssoTicket.generateUniqueId();

		for (KeyMultiValue keyMultiValue : additionalInformationToPropagate) {
			// The key match is case-sensitive. Each REPRESENTER_ID entry adds one representerId
			// holding only its first value, so two such entries add two.
			if (Strings.CS.equals(keyMultiValue.getKey(), "REPRESENTER_ID")) {
				ssoTicket.addKeyMultiValue(
						new KeyMultiValue(SSO_TICKET_KEY_REPRESENTER_ID, keyMultiValue.getFirstValue()));
			}
		}

		String encodedSsoTicket;
		try {
			encodedSsoTicket = getEncoder().encode(ssoTicket, StandardCharsets.UTF_8.name());
		} catch (TicketEncodingException e) {
			throw new IdentityPropagatorException("SSO ticket encoding error", e);
		}

		final String originalForwardURL = parameters.get("FORWARD_LOCATION").toString();

		final String destinationUrl;

		// if a redirect URL is configured, redirect there and pass the original forward location as a parameter
		if (StringUtils.isNotBlank(getRedirectUrl())) {
			// The forward location travels as a parameter of the redirect URL, and the ticket is
			// appended after it.
			destinationUrl = UrlUtils.addParameterToUrl(getRedirectUrl(),
					getForwardLocationParameter(), originalForwardURL);
		} else {
			destinationUrl = originalForwardURL;
		}

		// finally append the ticket to the destination url
		String url = UrlUtils.addParameterToUrl(destinationUrl, getTicketParameterName(), encodedSsoTicket);

		// The audit entry always names SsoTicketIdentityPropagatorBase as its source, whatever the
		// concrete subclass is.
		AuditLogger.log(SsoTicketIdentityPropagatorBase.class, LogTypes.PLUGIN_INFO, "SSO ticket creation SUCCESSFUL for user " +
				IdentityPropagatorUtils.getUsernameFromMap(authentee, parameters));

		if (LOG.isDebugEnabled()) {
			// the ticket parameter is left out of the logged URL
			LOG.debug("propagateIdentity() - redirecting to URL [" + url.length() + "]: " + destinationUrl);
		}

		// An over-long URL is only logged. The redirect is still sent.
		if (url.length() > MAX_URL_LENGTH) {
			LOG.warn(LogTypes.PLUGIN_INFO, "propagateIdentity() - redirect URL is very long: "
					+ url.length() + ". Browser compatibility issues may arise.");
		}

		// A committed response cannot be redirected, so the ticket already encoded is discarded
		// and the call fails.
		if (response.isCommitted()) {
			LOG.warn(LogTypes.PLUGIN_INFO, "unable to redirect to \"" + destinationUrl + "\"; response already committed.");
			throw new IdentityPropagatorException("Error sending redirect.");
		}

		ServletUtils.sendPlainRedirect(response, url);
		return true;
	}

}
