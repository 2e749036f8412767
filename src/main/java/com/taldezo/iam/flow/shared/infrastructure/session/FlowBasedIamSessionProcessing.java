/*
 * Does session bookkeeping for flow-based IAM sessions during a request. One path writes the flow
 * session back or schedules its termination; the other records the configuration context in the
 * session. All collaborators are injected as providers and fetched each time they are used. The
 * write-back runs only when this request holds the session lock and termination is not already
 * pending. The context update runs only under the SESSION retention policy and only when the
 * stored initial context is missing or different.
 */
package com.taldezo.iam.flow.shared.infrastructure.session;

import com.taldezo.iam.common.domain.model.contextdata.ContextRetentionPolicySettings;
import com.taldezo.iam.common.domain.model.session.ReadOnlyIamSessionData;
import com.taldezo.iam.common.domain.service.SessionService;
import com.taldezo.iam.common.domain.service.session.IamSessionService;
import com.taldezo.iam.common.infrastructure.exceptions.DeserializationFailedException;
import com.taldezo.iam.common.infrastructure.filter.general.IamSessionProcessing;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionStatus;
import com.taldezo.iam.flow.shared.domain.model.session.FlowBasedIamSession;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

public final class FlowBasedIamSessionProcessing implements IamSessionProcessing {

	private static final ELogger LOG = ELoggerFactory.getLogger(FlowBasedIamSessionProcessing.class);

	private final Provider<IamSessionService<FlowBasedIamSession>> iamSessionService;
	private final Provider<SessionService> sessionService;
	private final Provider<FlowBasedIamSession> iamSession;
	private final Provider<ConfigurationContext> configurationContext;
	private final Provider<Optional<ReadOnlyIamSessionData>> readOnlyIamSessionData;
	private final Provider<ContextRetentionPolicySettings> contextRetentionPolicy;

	@Inject
	public FlowBasedIamSessionProcessing(
			final Provider<IamSessionService<FlowBasedIamSession>> iamSessionService,
			final Provider<SessionService> sessionService,
			final Provider<FlowBasedIamSession> iamSession,
			final Provider<ConfigurationContext> configurationContext,
			final Provider<Optional<ReadOnlyIamSessionData>> readOnlyIamSessionData,
			final Provider<ContextRetentionPolicySettings> contextRetentionPolicy
	) {
		this.iamSessionService = iamSessionService;
		this.sessionService = sessionService;
		this.iamSession = iamSession;
		this.configurationContext = configurationContext;
		this.readOnlyIamSessionData = readOnlyIamSessionData;
		this.contextRetentionPolicy = contextRetentionPolicy;
	}

	public void updateIamSessionAndReleaseLock() {
		// No write happens unless this request holds the session lock, and a session already
		// marked for termination is left untouched.
		if (iamSession.get().isLockAcquired() && !sessionService.get().isSessionMarkedForTermination()) {
			// A user session in TERMINATED status is not saved; instead its termination is
			// scheduled for the end of the REST request.
			if (iamSession.get().getUserSession().getStatus() == UserSessionStatus.TERMINATED) {
				sessionService.get().terminateSessionAtEndOfRestRequest();
			} else {
				iamSessionService.get().updateSession(iamSession.get());
			}
		}
	}

	public void updateSessionContextIfNecessary() {
		// Only the SESSION retention policy keeps the context in the session; any other policy
		// returns without touching the session.
		if (contextRetentionPolicy.get() != ContextRetentionPolicySettings.SESSION) {
			return;
		}

		final ConfigurationContext determinedContext = configurationContext.get();
		// Empty when there is no read-only session data or when that data holds no initial
		// context.
		final Optional<ConfigurationContext> contextFromSession = readOnlyIamSessionData.get().flatMap(ReadOnlyIamSessionData::initialContext);

		// Example: a stored context equal to the determined one causes no write; a stored context
		// that differs, or none at all, triggers the update below.
		if (contextFromSession.isEmpty() || !contextFromSession.get().equals(determinedContext)) {
			try {
				// A DeserializationFailedException from retrieving or saving the session is logged
				// at debug level, and the request continues without the context update.
				final FlowBasedIamSession writableIamSession = iamSessionService.get().retrieveOrCreateSession();
				logContextUpdate(contextFromSession, determinedContext);
				iamSessionService.get().updateSession(writableIamSession);
			} catch (final DeserializationFailedException e) {
				LOG.debug("Not updating session context because session deserialization failed: " + e.getMessage());
			}
		}
	}

	/**
	 * Logs a change message when a previous context existed, and an initial-setting message
	 * otherwise.
	 */
	private static void logContextUpdate(final Optional<ConfigurationContext> contextFromSession, final ConfigurationContext determinedContext) {
		if (contextFromSession.isPresent()) {
			LOG.debug("Updating context in session from %s to %s".formatted(contextFromSession.get(), determinedContext));
		} else {
			LOG.debug("Setting initial context in session to %s".formatted(determinedContext));
		}
	}

}
