/*
 * Stores IAM sessions as serialized strings in a StateRepository, keyed by session state ID, and
 * can add the session's user ID as an extra lock key. retrieveSession reads an entry through
 * lockAndFind, deserializes it with the serializer and records the user ID in the shared
 * SingleUserLock. updateSession later reads that recorded user ID to decide whether to write the
 * USER key along with the session entry. removeSession and unlockSession release the session entry
 * and clear or unlock the recorded user. Decoding failures are not returned silently: the entry is
 * rewritten or removed, and then an exception is thrown.
 */
package com.taldezo.iam.flow.shared.infrastructure.session;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.mapification.LazySupplier;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.domain.model.session.ReadOnlyIamSessionData;
import com.taldezo.iam.common.domain.model.session.SessionId;
import com.taldezo.iam.common.domain.model.session.SessionTimeoutSettings;
import com.taldezo.iam.common.domain.model.state.LockAndFindResult;
import com.taldezo.iam.common.domain.model.state.RemoveAndUnlockResult;
import com.taldezo.iam.common.domain.model.state.SessionStateId;
import com.taldezo.iam.common.domain.model.state.StateTimeout;
import com.taldezo.iam.common.domain.model.state.UpdateAndUnlockResult;
import com.taldezo.iam.common.domain.service.session.CorrelationIdService;
import com.taldezo.iam.common.domain.service.session.IamSessionRepository;
import com.taldezo.iam.common.domain.service.state.StateRepository;
import com.taldezo.iam.common.domain.service.state.StateRepositoryKey;
import com.taldezo.iam.common.infrastructure.exceptions.DeserializationFailedException;
import com.taldezo.iam.common.infrastructure.exceptions.DeserializationFailedType;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionStatus;
import com.taldezo.iam.flow.shared.domain.model.session.FlowBasedIamSession;
import com.taldezo.iam.flow.shared.domain.model.session.SingleUserLock;
import com.taldezo.iam.flow.shared.domain.service.session.ReadOnlyIamSessionDataFactory;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * Integration IAM session {@link IamSessionRepository}.
 */
public final class FlowBasedIamSessionRepository implements IamSessionRepository<FlowBasedIamSession> {

  private static final ELogger LOG = ELoggerFactory.getLogger(FlowBasedIamSessionRepository.class);

  /**
   * Each collaborator is held as a Provider and obtained with get() at every use, not resolved
   * once in the constructor.
   */
  private final Provider<StateRepository> stateRepository;
  private final Provider<SessionTimeoutSettings> settings;
  private final Provider<FlowBasedIamSessionSerializer> serializer;
  /**
   * Holds the user ID that retrieveSession records; updateSession and unlockUser read it, and
   * unlockSession resets it.
   */
  private final Provider<SingleUserLock> singleUserLock;
  private final Provider<CorrelationIdService> correlationIdService;

  private final Provider<ReadOnlyIamSessionDataFactory> readOnlyIamSessionDataFactory;
  private final Provider<ConfigurationContext> contextProvider;
  /**
   * Used only when a session whose flow came from another IAM version is rewritten; normal writes
   * use stateTimeout() instead.
   */
  private final Provider<StateTimeout> defaultTimeout;


  /**
   * Constructor.
   *
   * @param stateRepository                the repository to store sessions
   * @param settings                       settings with session timeouts
   * @param serializer                     serializer for session data
   * @param singleUserLock                 user lock object
   * @param correlationIdService           service to retrieve the correlation ID from
   * @param readOnlyIamSessionDataFactory  factory for read only data
   * @param contextProvider                supplies the current LC context
   * @param defaultTimeout                 the default timeout
   */
  @Inject
  public FlowBasedIamSessionRepository(Provider<StateRepository> stateRepository,
          Provider<SessionTimeoutSettings> settings,
          Provider<FlowBasedIamSessionSerializer> serializer,
          Provider<SingleUserLock> singleUserLock,
          Provider<CorrelationIdService> correlationIdService,
          Provider<ReadOnlyIamSessionDataFactory> readOnlyIamSessionDataFactory,
          Provider<ConfigurationContext> contextProvider,
          Provider<StateTimeout> defaultTimeout) {
    this.stateRepository = stateRepository;
    this.settings = settings;
    this.serializer = serializer;
    this.singleUserLock = singleUserLock;
    this.correlationIdService = correlationIdService;
    this.readOnlyIamSessionDataFactory = readOnlyIamSessionDataFactory;
    this.contextProvider = contextProvider;
    this.defaultTimeout = defaultTimeout;
  }


  @Override
  public FlowBasedIamSession createNewSession() {
    // Nothing is written to the state repository here; storing a new session happens later through
    // updateSession.
    return FlowBasedIamSession.createFreshIamSession(sessionIdSupplier());
  }

  /**
   * Returns one of four outcomes: empty when no entry exists, a lock-not-acquired session when
   * another holder has the lock, the decoded session, or a DeserializationFailedException after
   * the entry has been rewritten or removed.
   */
  public Optional<FlowBasedIamSession> retrieveSession(SessionStateId sessionStateId) {
    final LockAndFindResult result = stateRepository.get().lockAndFind(keyForSessionId(sessionStateId));

    if (!result.entryExists()) {
      return Optional.empty();
    }
    // The returned session gets a new session ID supplier but keeps the requested state ID, so
    // callers can still tell which entry was busy.
    if (result.isLockedBySomeoneElse()) {
      return Optional.of(FlowBasedIamSession.createIamSessionForLockNotAcquired(sessionIdSupplier(), sessionStateId));
    }

    // The entry is known to exist at this point, so the stored value is expected; orElseThrow
    // fails with NoSuchElementException if it is absent.
    Result<FlowBasedIamSession, FlowBasedIamSessionSerializer.DeserializationFailedResult> deserializationResult = serializer.get().deserializeSession(Optional.of(sessionStateId), result.value().orElseThrow());
    if (deserializationResult.isPresent()) {
      FlowBasedIamSession iamSession = deserializationResult.get();
      // Recording the user here is what makes updateSession later store the USER key, and what
      // lets removeSession unlock it.
      iamSession.userId().ifPresent(u -> singleUserLock.get().setUserId(u));
      return Optional.of(iamSession);
    } else {

      LOG.info("Session deserialization failed: " + deserializationResult.getFailure().message());

      // For FLOW_FROM_OLD_VERSION, the failure carries a session whose running flow was stripped;
      // serializing it stamps the current IAM version, so the rewritten entry decodes normally on
      // the next retrieval.
      if(deserializationResult.getFailure().type() == DeserializationFailedType.FLOW_FROM_OLD_VERSION) {
        Optional<FlowBasedIamSession> session = deserializationResult.getFailure().session();
        if (session.isPresent()) {
          String newSerializedSession = serializer.get().serializeSession(session.get());
          stateRepository.get().updateAndUnlock(
                  keyForSessionId(sessionStateId), newSerializedSession, defaultTimeout.get());
        }
      } else {
        // For every other failure type, the unreadable entry is deleted, first gracefully and then
        // with forced unlocking if not all locks were held.
        RemoveAndUnlockResult removeAndUnlockResult = stateRepository.get().removeAndUnlock(keyForSessionId(sessionStateId));
        if (!removeAndUnlockResult.ownedAllLocks()) {
          LOG.error(EDefaultLogType.GENERIC_LOG_TYPE, "Did not own all required locks to gracefully remove IAM session from state repository, removing forcefully.");
          stateRepository.get().removeAndForceUnlock(keyForSessionId(sessionStateId));
        }
      }

      // Thrown in both branches, so the caller sees the failure even when the entry was
      // successfully rewritten.
      throw new DeserializationFailedException(deserializationResult.getFailure().type(), deserializationResult.getFailure().message());
    }
  }

  /**
   * A new supplier is made on each call; it wraps determineNewSessionId in a LazySupplier with no
   * raw value, so the ID comes from the correlation ID service through the supplier rather than at
   * this point.
   */
  private Supplier<SessionId> sessionIdSupplier() {
    return new LazySupplier<>(null, x -> correlationIdService.get().determineNewSessionId());
  }

  @Override
  public void updateSession(FlowBasedIamSession session) {
    // The status is inspected only if the lazy user session was already supplied; an unloaded user
    // session is written back from its raw values by the serializer.
    if (session.getLazyUserSession().hasBeenSupplied() &&
          session.getUserSession().getStatus() == UserSessionStatus.TERMINATED) {
      throw new FailureException("An already terminated UserSession must not be stored.");
    }
    // Set before serializing because the serializer writes the session's configuration context and
    // falls back to the default context when none is set.
    session.setConfigurationContext(contextProvider.get());
    String sessionJson = serializer.get().serializeSession(session);

    // The extra lock key comes from SingleUserLock, which retrieveSession filled, not from the
    // session itself; session.userId() is used only for the log text below.
    Optional<UserId> currentUserLock = singleUserLock.get().getUserId();
    currentUserLock.ifPresentOrElse(u -> LOG.debug("User ID " + LogUtil.quote(u) + " will be stored as additional lock key."),
            () -> LOG.debug("No identified User ID to be stored as additional lock key."));
    String user = session.userId().map(u -> "user " + LogUtil.logSafeQuote(u)).orElse("unidentified user");
    // A new session is inserted, together with the USER key when a user is recorded; if
    // valueWasInserted is false, the save fails with a FailureException.
    if (session.isUnpersisted()) {
      boolean success = currentUserLock
              .map(userId -> stateRepository.get().insertAndUnlockAdditionalKeys(keyForSessionId(session.sessionStateId()),
                      sessionJson, stateTimeout(), keyForUserId(userId)).valueWasInserted())
              .orElseGet(() -> stateRepository.get().insert(keyForSessionId(session.sessionStateId()),
                      sessionJson, stateTimeout()).valueWasInserted());
      if (!success) {
        throw new FailureException("Failed to store new IAM session in state repository for " + user + ".");
      }
      LOG.debug("Stored new IAM session in state repository for " + user + ".");
    } else {
      // An existing session is updated and unlocked, passing the USER key only when a user is
      // recorded; if valueWasUpdated is false, the save fails.
      UpdateAndUnlockResult result = currentUserLock
              .map(userId -> stateRepository.get().updateAndUnlock(keyForSessionId(session.sessionStateId()), sessionJson, stateTimeout(), keyForUserId(userId)))
              .orElseGet(() -> stateRepository.get().updateAndUnlock(keyForSessionId(session.sessionStateId()),
                      sessionJson, stateTimeout()));
      if (!result.valueWasUpdated()) {
        throw new FailureException("Failed to update IAM session in state repository for " + user + ".");
      }
      LOG.debug("Updating IAM session in state repository for " + user + ".");
    }
  }

  /**
   * Idle timeout and lifetime are read from the settings at each write.
   */
  private StateTimeout stateTimeout() {
    return StateTimeout.timeout(settings.get().idleTimeout(), settings.get().lifetime());
  }

  /**
   * The recorded user's lock is released first, because unlockUser reads SingleUserLock; the
   * session entry is then removed with forced unlocking, whoever holds its lock.
   */
  public void removeSession(SessionStateId sessionStateId) {
    LOG.debug("Removing IAM session from state repository.");
    unlockUser();
    stateRepository.get().removeAndForceUnlock(keyForSessionId(sessionStateId));
  }

  /**
   * Only the session key is unlocked in the store; the recorded user ID is cleared from
   * SingleUserLock without unlocking its USER key.
   */
  public void unlockSession(SessionStateId sessionStateId) {
    stateRepository.get().unlock(keyForSessionId(sessionStateId));
    singleUserLock.get().reset();
  }

  /**
   * Reads with findReadOnly instead of lockAndFind and leaves SingleUserLock untouched; a decoding
   * failure is only logged and yields empty, with no rewrite, removal or exception.
   */
  public Optional<ReadOnlyIamSessionData> retrieveReadOnlySessionData(SessionStateId sessionStateId) {
    Optional<String> result = stateRepository.get().findReadOnly(keyForSessionId(sessionStateId));
    if (result.isEmpty()) {
      return Optional.empty();
    }

    Result<FlowBasedIamSession, FlowBasedIamSessionSerializer.DeserializationFailedResult> deserializationResult = serializer.get().deserializeSession(Optional.of(sessionStateId), result.orElseThrow());

    if (deserializationResult.isPresent()) {
      FlowBasedIamSession iamSession = deserializationResult.get();
      return  Optional.of(readOnlyIamSessionDataFactory.get().readOnlyIamSessionData(iamSession));
    }

    LOG.info("Session deserialization failed: " + deserializationResult.getFailure().message());
    return Optional.empty();
  }

  /**
   * The boolean from unlock only selects the log message; a failed release is not reported to the
   * caller.
   */
  private void unlockUser() {
    singleUserLock.get().getUserId().ifPresentOrElse(userId -> {
              if (stateRepository.get().unlock(keyForUserId(userId))) {
                LOG.debug("Released lock on user ID " + LogUtil.quote(userId) + ".");
              } else {
                LOG.debug("Could not release lock on currently locked user ID " + LogUtil.quote(userId) + ".");
              }
            },
            () -> LOG.debug("No currently locked user ID to be released."));
  }

  /**
   * Session and user entries may share the same ID string; the SESSION and USER entry types keep
   * them apart in the store.
   */
  private static StateRepositoryKey keyForSessionId(SessionStateId sessionStateId) {
    return new StateRepositoryKey(sessionStateId.id(), StateRepositoryKey.StandardStateEntryType.SESSION);
  }

  private static StateRepositoryKey keyForUserId(UserId userId) {
    return new StateRepositoryKey(userId.getValue(), StateRepositoryKey.StandardStateEntryType.USER);
  }
}
