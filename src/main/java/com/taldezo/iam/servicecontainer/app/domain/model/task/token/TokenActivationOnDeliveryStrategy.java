/*
 * Activates Vasco tokens once their shipment is reported as delivered, and can optionally confirm
 * activation by mail. fetchTokens selects inactive, assigned Vasco tokens and converts them
 * through a VascoTokenService. handleToken asks the tracking service for each token's delivery
 * status by serial and tracking ID, then passes it to handleStatus. Only DELIVERED triggers
 * activation, after which a mail goes to each assigned user if an email service, a user persister
 * and a recipient field are all configured. The recipient address comes from that context-data
 * field of the user. Tracking, activation and mail failures are logged and never thrown, so the
 * task moves on to the next token.
 */
package com.taldezo.iam.servicecontainer.app.domain.model.task.token;

import com.taldezo.iam.base.api.domain.model.store.exception.StoreFailureException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.api.domain.service.email.EmailServiceException;
import com.taldezo.iam.core.misc.impl.token.VascoToken;
import com.taldezo.iam.core.misc.persistency.token.TokenAssignment;
import com.taldezo.iam.core.misc.persistency.token.TokenBean;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;
import com.taldezo.iam.core.misc.tokenservice.VascoTokenService;
import com.taldezo.iam.core.misc.trackingservice.DeliveryStatus;
import com.taldezo.iam.core.misc.trackingservice.TrackingServiceException;
import com.taldezo.iam.core.misc.util.vasco.VascoException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;
import com.taldezo.iam.servicecontainer.api.domain.model.task.token.EagerTokenFetchResult;
import com.taldezo.iam.servicecontainer.api.domain.model.task.token.TokenFetchResult;
import com.taldezo.iam.servicecontainer.api.domain.model.task.token.TokenTaskStrategy;
import com.taldezo.iam.servicecontainer.app.application.configuration.task.token.TokenActivationOnDeliveryStrategyConfig;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * The strategy for activating a token after the delivery status of its tracking ID is "delivered".
 */
public final class TokenActivationOnDeliveryStrategy implements TokenTaskStrategy<VascoToken> {

	private static final ELogger LOG = ELoggerFactory.getLogger(TokenActivationOnDeliveryStrategy.class);

	private final TokenActivationOnDeliveryStrategyConfig config;

	@Override
	public void preprocess() {
		// nothing to do
	}

	@Override
	public TokenFetchResult<VascoToken> fetchTokens() {
		// Active or unassigned tokens are excluded, so a token stays in this selection on later
		// runs until it is activated.
		TokenDataProvider.TokenFilter filter = new TokenDataProvider.TokenFilter().filterActive(false)
				.filterAssigned(true).filterType(KnownTokenTypes.VASCO.toString());

		try {
			List<TokenBean> tokenBeans = config.getTokenDataProvider().get(filter);
			// A new VascoTokenService is built on every call to getVascoTokenService, here and
			// again for each activation.
			var tokens = getVascoTokenService().convertToSpecificTokens(tokenBeans);
			return new EagerTokenFetchResult<>(tokens);
		} catch (PersisterException e) {
			throw new StoreFailureException(e);
		}
	}

	@Override
	public void handleToken(VascoToken token, long startTime) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Handling token " + token.getSerialId());
		}
		String trackingId = token.getTrackingId();
		// Null, empty and whitespace-only tracking IDs are all skipped without calling the
		// tracking service.
		if (StringUtils.isBlank(trackingId)) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Tracking of token " + token.getSerialId() + " is blank. Skipping this token.");
			}
			return;
		}
		try {
			DeliveryStatus status = config.getTrackingService().getDeliveryStatus(token.getSerialId(), trackingId);
			if (LOG.isDebugEnabled()) {
				LOG.debug("Token " + token.getSerialId() + " with tracking ID " + trackingId + " has delivery status "
						+ status.toString());
			}
			handleStatus(token, status, trackingId);
		} catch (TrackingServiceException e) {
			// The token stays inactive and will be checked again on the next run, as long as it
			// still matches the fetch filter.
			LOG.error(LogTypes.SERVER_INFO_SYS, e.getExceptionType() + ": " + e.getMessage());
		}
	}

	@Override
	public void postprocess() {
		// nothing to do
	}

	private void handleStatus(VascoToken token, DeliveryStatus status, String trackingId) {
		switch (status) {
		case DELIVERED:
			activateToken(token);
			break;
		case NOT_DELIVERED:
			LOG.error(LogTypes.SERVER_INFO_SYS, "Token " + token.getSerialId() + " could not be delivered.");
			// The tracking ID is logged in a separate info line, without a log type, after the
			// error line.
			LOG.info("Tracking ID of undelivered token: " + trackingId);
			break;
		case BEING_PROCESSED:
			LOG.info(LogTypes.SERVER_INFO_SYS,
					"Token " + token.getSerialId() + " (tracking ID " + trackingId + ") is beeing processed.");
			break;
		// Covers every status not listed above; such tokens stay inactive.
		default:
			LOG.info(LogTypes.SERVER_INFO_SYS,
					"Token " + token.getSerialId() + " (tracking ID " + trackingId + ") is in an unknown state.");
			break;
		}
	}

	private void activateToken(VascoToken token) {
		try {
			getVascoTokenService().activateToken(token);
			// The mail is attempted only when activation returned normally; a VascoException skips
			// it.
			sendConfirmationMailIfConfigured(token);
		} catch (VascoException e) {
			LOG.error(LogTypes.SERVER_INFO_SYS, e.getMessage());
		}
	}

	private VascoTokenService getVascoTokenService() {
		// Built through the plugin builder with the config's token data provider.
		return PluginPropertyBuilderInitializer.pluginBuilder(VascoTokenService.VascoTokenServiceBuilder.class)
				.tokenDataProvider(config.getTokenDataProvider()).build();
	}

	private void sendConfirmationMailIfConfigured(VascoToken token) {
		if (isConfirmationMailConfigured()) {
			sendConfirmationMail(token);
		}
	}

	private boolean isConfirmationMailConfigured() {
		// All three settings are required; if any is missing, activation succeeds silently without
		// a mail.
		return config.getEmailService() != null && config.getUserPersister() != null
				&& StringUtils.isNotEmpty(config.getContextDataRecipientField());
	}

	private void sendConfirmationMail(VascoToken token) {
		// Case-sensitive replacement of every occurrence; for example a body "Token $SERIALID$ is
		// active" with serial ABC12 becomes "Token ABC12 is active".
		String body = Strings.CS.replace(config.getMailBody(), "$SERIALID$", token.getSerialId());
		// Each assigned user gets a separate mail, and a failure for one user does not stop the
		// others.
		for (TokenAssignment ta : token.getAssignments()) {
			String username = ta.getUser();
			try {
				InternetAddress email = getEmailForUser(username);
				// The single address goes in the first list, and the next two lists are empty.
				config.getEmailService().sendEmail(List.of(email), List.of(), List.of(), config.getMailSubject(), body,
						false);
			} catch (EmailServiceException e) {
				LOG.error(LogTypes.SERVER_INFO_SYS, e.getMessage());
			} catch (RetrieveEmailException e) {
				// Logging is done in one of the following methods.
			}
		}
	}

	/**
	 * Throws RetrieveEmailException after logging when the user cannot be loaded or the field
	 * holds no usable address, so callers need not log again.
	 */
	private InternetAddress getEmailForUser(String username) throws RetrieveEmailException {
		PersistentUser user = getUser(username);
		String email = getEmailAddress(user);
		String contextDataRecipientField = config.getContextDataRecipientField();

		// Only an empty string is rejected here; other values are parsed by InternetAddress, and a
		// parse failure is logged before falling through to the throw below.
		if (StringUtils.isNotEmpty(email)) {
			try {
				return new InternetAddress(email);
			} catch (AddressException e) {
				LOG.error(LogTypes.SERVER_INFO_SYS,
						e.getMessage() + ": Value in context data field '" + contextDataRecipientField
								+ "' of user '" + username + "' is not a valid mail-address.");
			}
		} else {
			LOG.info(LogTypes.SERVER_INFO_SYS, "Context data field '" + contextDataRecipientField + "' of user '"
					+ username + "' is empty.");
		}
		// Reached both for an empty field value and for one that failed to parse.
		throw new RetrieveEmailException();
	}

	private PersistentUser getUser(String username) throws RetrieveEmailException {
		try {
			return config.getUserPersister().getPersistentUserByName(username);
		} catch (PersisterException e) {
			// The persister's message is logged, then converted so sendConfirmationMail can skip
			// this user.
			LOG.error(LogTypes.SERVER_INFO_SYS, e.getMessage());
			throw new RetrieveEmailException();
		}
	}

	private String getEmailAddress(PersistentUser user) throws RetrieveEmailException {
		String contextDataRecipientField = config.getContextDataRecipientField();
		// A missing field yields null, which fails the String check and is logged as not being a
		// String.
		Object value = user.getContextData().get(contextDataRecipientField);
		if (value instanceof String) {
			return ((String) value);
		} else {
			LOG.info(LogTypes.SERVER_INFO_SYS, "Context Data Field '" + contextDataRecipientField + "' of user '"
					+ user.getName() + "' is not of class String.");
			throw new RetrieveEmailException();
		}
	}

	@SuppressFBWarnings(justification = "generated code")
	public TokenActivationOnDeliveryStrategy(TokenActivationOnDeliveryStrategyConfig config) {
		this.config = config;
	}

	/**
	 * Carries no message or cause and serves only to end address lookup for one user.
	 */
	private static class RetrieveEmailException extends Exception {}
}
