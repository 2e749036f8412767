/*
 * Stores admin application sessions as serialized strings in the state repository, each keyed by
 * its session state id with the session entry type. retrieveSession looks up the entry,
 * deserializes it through the serializer and marks the result not fresh. If deserialization fails,
 * it removes and force-unlocks the entry before throwing. updateSession persists only
 * authenticated sessions: fresh ones are inserted, while loaded ones must first be locked and are
 * then written with updateAndUnlock, both using the configured idle timeout and lifetime.
 * Unauthenticated sessions are removed instead of stored.
 */
package com.taldezo.iam.admin.infrastructure.session;

import com.taldezo.iam.admin.domain.model.session.AdminappSession;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.session.ReadOnlyIamSessionData;
import com.taldezo.iam.common.domain.model.session.SessionNonces;
import com.taldezo.iam.common.domain.model.session.SessionTimeoutSettings;
import com.taldezo.iam.common.domain.model.state.FindResult;
import com.taldezo.iam.common.domain.model.state.InsertResult;
import com.taldezo.iam.common.domain.model.state.LockResult;
import com.taldezo.iam.common.domain.model.state.SessionStateId;
import com.taldezo.iam.common.domain.model.state.StateTimeout;
import com.taldezo.iam.common.domain.model.state.UpdateAndUnlockResult;
import com.taldezo.iam.common.domain.service.session.CorrelationIdService;
import com.taldezo.iam.common.domain.service.session.IamSessionRepository;
import com.taldezo.iam.common.domain.service.state.StateRepository;
import com.taldezo.iam.common.domain.service.state.StateRepositoryKey;
import com.taldezo.iam.common.infrastructure.exceptions.DeserializationFailedException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * Infrastructure implementation for storing administration application sessions in the {@link StateRepository}.
 */
public final class AdminappSessionRepository implements IamSessionRepository<AdminappSession> {

	private static final ELogger LOG = ELoggerFactory.getLogger(AdminappSessionRepository.class);

	/**
	 * Every collaborator is held as a Provider and fetched with get() at the point of use, not at
	 * construction.
	 */
	private final Provider<StateRepository> stateRepository;
	private final Provider<SessionTimeoutSettings> sessionSettings;
	private final Provider<AdminappSessionSerializer> serializer;
	private final Provider<CorrelationIdService> correlationIdService;

	@Inject
	public AdminappSessionRepository(final Provider<StateRepository> stateRepository,
			final Provider<SessionTimeoutSettings> sessionSettings,
			final Provider<AdminappSessionSerializer> serializer,
			final Provider<CorrelationIdService> correlationIdService) {
		this.stateRepository = stateRepository;
		this.sessionSettings = sessionSettings;
		this.serializer = serializer;
		this.correlationIdService = correlationIdService;
	}

	@Override
	public AdminappSession createNewSession() {
		// Nothing is stored here; the new session only reaches the state repository when
		// updateSession is called with it.
		return new AdminappSession(correlationIdService.get().determineNewSessionId(),
				SessionStateId.generateStateRepositoryKey(), SessionNonces.newSessionNonces());
	}

	public Optional<AdminappSession> retrieveSession(final SessionStateId sessionStateId) {
		final FindResult findResult = stateRepository.get().find(keyForSessionId(sessionStateId));
		// A locked entry is only logged; any value the lookup returned is still deserialized and
		// returned below.
		if (findResult.isLocked()) {
			LOG.info("Could not acquire lock for Adminapp session with key " + keyForSessionId(sessionStateId));
		}
		return findResult.value()
				.map(serializedSession ->
						serializer.get().deserializeSession(sessionStateId, serializedSession)
								.mapResult(session -> {
									// Marking a loaded session not fresh makes updateSession take
									// the lock-and-update path instead of inserting, because the
									// entry already exists.
									session.setNotFresh();
									return session;
								})
								.orElseThrow(failure -> {
									// The unreadable entry is discarded with a forced unlock so
									// later lookups do not hit it again, and the failure's type
									// and message are rethrown as an exception.
									stateRepository.get().removeAndForceUnlock(keyForSessionId(sessionStateId));
									throw new DeserializationFailedException(failure.type(), failure.message());
								}));
	}

	@Override
	public void updateSession(final AdminappSession session) {
		// A session that is not authenticated is never persisted, and any stored entry for it is
		// deleted so it cannot be reloaded later.
		if (!session.isAuthenticated()) {
			removeSession(session.sessionStateId());
			return;
		}

		// The orElseThrow relies on an authenticated session always carrying an admin identity,
		// and the user id is only used in log and error messages.
		final UserId userId = session.getAuthenticatedAdminIdentity().orElseThrow().id();
		final String sessionJson = serializer.get().serializeSession(session);

		final boolean success;
		// A fresh session is written with insert, so its key must not already be in use; the other
		// path requires an existing entry that can be locked.
		if (session.isFresh()) {
			final InsertResult result = stateRepository.get().insert(
					keyForSessionId(session.sessionStateId()),
					sessionJson,
					StateTimeout.timeout(sessionSettings.get().idleTimeout(), sessionSettings.get().lifetime()));
			success = result.valueWasInserted();
		} else {
			final LockResult lockResult = stateRepository.get().lock(keyForSessionId(session.sessionStateId()));
			if (lockResult.lockAcquired()) {
				final UpdateAndUnlockResult result = stateRepository.get().updateAndUnlock(
						keyForSessionId(session.sessionStateId()),
						sessionJson,
						StateTimeout.timeout(sessionSettings.get().idleTimeout(), sessionSettings.get().lifetime()));
				success = result.valueWasUpdated();
			} else {
				// If the lock is held elsewhere, nothing is written and the failure below is
				// thrown instead of overwriting the entry.
				success = false;
			}
		}

		// This one check covers a rejected insert, a failed update and a lock that could not be
		// acquired.
		if (!success) {
			throw new FailureException("Error while updating Adminapp session for user " + LogUtil.logSafeQuote(userId));
		}

		LOG.debug("Storing Adminapp session in state repository for user " + LogUtil.logSafeQuote(userId));
	}

	public void removeSession(final SessionStateId sessionStateId) {
		LOG.debug("Removing Adminapp session from state repository");
		stateRepository.get().remove(keyForSessionId(sessionStateId));
	}

	public void unlockSession(final SessionStateId sessionStateId) {
		// Intentionally does nothing
	}

	public Optional<ReadOnlyIamSessionData> retrieveReadOnlySessionData(final SessionStateId sessionStateId) {
		throw new UnsupportedOperationException("Adminapp does not support retrieving read-only session data");
	}

	/**
	 * Every read, write and removal in this class builds its key here, so all of them address the
	 * same entry for a given session state id.
	 */
	private StateRepositoryKey keyForSessionId(final SessionStateId sessionStateId) {
		return new StateRepositoryKey(sessionStateId.id(), StateRepositoryKey.StandardStateEntryType.SESSION);
	}
}
