/*
 * Converts FlowBasedIamSession to and from a JSON map holding the session ID, nonces, user
 * session, optional state machine, IAM version and configuration context. On write, parts that
 * were never loaded (user session values, the state machine string) are copied from their raw form
 * without being rebuilt. On read, data from a newer IAM version is rejected, a running flow from
 * an older version is stripped and reported as flowFromOldVersion, and the user session and state
 * machine are wrapped in LazySuppliers. Every RuntimeException while reading becomes a failure
 * Result instead of propagating.
 */
package com.taldezo.iam.flow.shared.infrastructure.session;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.mapification.LazySupplier;
import com.taldezo.iam.base.misc.json.JsonCoding;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.domain.model.session.SessionId;
import com.taldezo.iam.common.domain.model.state.SessionStateId;
import com.taldezo.iam.common.infrastructure.session.SessionNoncesMapifier;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.domain.model.session.FlowSessionStatus;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.domain.model.statemachine.FlowStateMachine;
import com.taldezo.iam.flow.infrastructure.serialization.StateMachineSerializer;
import com.taldezo.iam.flow.shared.domain.model.session.FlowBasedIamSession;
import com.taldezo.iam.flow.shared.domain.model.session.LazyUserSession;
import com.taldezo.iam.flow.shared.domain.model.session.UserSessionImpl;
import com.taldezo.iam.flow.shared.infrastructure.service.UserSessionMapifier;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.system.version.IamVersion;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;
import java.util.function.Supplier;

public final class FlowBasedIamSessionSerializerImpl implements FlowBasedIamSessionSerializer {

  private static final ELogger LOG = ELoggerFactory.getLogger(FlowBasedIamSessionSerializerImpl.class);

  private final Provider<UserSessionMapifier> userSessionMapifier;
  private final Provider<StateMachineSerializer> stateMachineSerializer;
  private final Provider<IamVersion> iamVersionProvider;

  @Inject
  public FlowBasedIamSessionSerializerImpl(Provider<UserSessionMapifier> userSessionMapifier,
                                           Provider<StateMachineSerializer> stateMachineSerializer,
                                           Provider<IamVersion> iamVersionProvider) {
    this.userSessionMapifier = userSessionMapifier;
    this.stateMachineSerializer = stateMachineSerializer;
    this.iamVersionProvider = iamVersionProvider;
  }


  @Override
  public String serializeSession(FlowBasedIamSession session) {
    // Sessions without an acquired lock are refused here, so a session made for an unacquired lock
    // cannot reach storage through this serializer.
    if (!session.isLockAcquired()) {
      // lock should always be acquired at this point
      throw new FailureException("Session should never be serialized if lock could not be acquired");
    }
    long start = System.currentTimeMillis();
    // The state machine is written only while an active flow exists; otherwise it is dropped even
    // if present. The current IAM version is always written, and missing nonces abort
    // serialization with a FailureException.
    final String serialized = new FlowBasedIamSessionValues(Optional.of(session.sessionId()),
            session.sessionNonces().orElseThrow(() -> new FailureException("Cannot serialize IAM session without nonces")),
            mapifiedUserSession(session.getLazyUserSession()),
            session.getStateMachine().filter(sm -> containsActiveFlowSession(session))
                    .map(s -> serializedStateMachine(s)),
            iamVersionProvider.get(),
            session.getConfigurationContext().orElseGet(ConfigurationContext::defaultContext)).serialize();
    LOG.debug("Serialized IAM session in "+(System.currentTimeMillis() - start)+"ms");
    return serialized;
  }

  /**
   * Three cases: with no supplier there is no flow; a loaded user session is checked by flow
   * status; an unloaded one is checked on its raw values, which avoids decoding it.
   */
  private boolean containsActiveFlowSession(FlowBasedIamSession session) {
    var userSession = session.getLazyUserSession();
    if (userSession.getSupplier().isEmpty()) {
      return false;
    }
    if (userSession.hasBeenSupplied()) {
      return hasActiveFlowSession(session);
    } else {
      return this.userSessionMapifier.get().containsActiveFlowSession(
              userSession.getSupplier().orElseThrow().<MapifiedValues, UserSessionImpl>getRawValue());
    }
  }

  /**
   * Active means the current flow session's status is before TERMINATED; with no current flow
   * session the result is false.
   */
  private static boolean hasActiveFlowSession(FlowBasedIamSession session) {
    return flowSession(session).map(fs -> fs.getStatus().isBefore(FlowSessionStatus.TERMINATED)).orElse(false);
  }

  private String serializedStateMachine(Supplier<FlowStateMachine> machineProvider) {
    // An unloaded state machine is still the raw string stored by deserializeSession, so it is
    // written back unchanged instead of being decoded and re-encoded.
    if (machineProvider instanceof LazySupplier<?, FlowStateMachine> lazySupplier && !lazySupplier.hasBeenSupplied()) {
      return (String) lazySupplier.getRawValue();
    }
    return stateMachineSerializer.get().serializeStateMachine(machineProvider.get());
  }

  /**
   * A LazyUserSession without a supplier makes orElseThrow fail here.
   */
  private MapifiedValues mapifiedUserSession(LazyUserSession lazyUserSession) {
    LazySupplier<MapifiedValues, UserSessionImpl> provider =
            lazyUserSession.getSupplier().orElseThrow();
    return provider.hasBeenSupplied() ?
            this.userSessionMapifier.get().mapifyUserSession(provider.get()) :
            provider.getRawValue();
  }

  @Override
  public Result<FlowBasedIamSession, DeserializationFailedResult> deserializeSession(Optional<SessionStateId> sessionStateId, String serialized) {
    // Any RuntimeException, such as a parse failure or a missing sessionId or iamVersion key, is
    // turned into a sessionNotDeserializable result carrying the exception message.
    try {
      IamVersion iamVersion = iamVersionProvider.get();
      MapifiedValues values = fromJson(serialized);
      IamVersion dataVersion = IamVersion.fromString(values.get("iamVersion"));
      SessionId sessionId = new SessionId(values.get("sessionId"));
      // Only newer data is discarded: if the data version is greater than the running version,
      // decoding fails; an equal version decodes normally; an older version continues but loses
      // any running flow.
      if (dataVersion.compareTo(iamVersion) > 0) {
        return Result.failure(DeserializationFailedResult.sessionNotDeserializable(("The serialized session with ID %s has a newer version (%s) than the current IAM version (%s). " +
                "Discarding session.").formatted(LogUtil.logSafeQuote(sessionId), dataVersion.toFullVersionString(), iamVersion.toFullVersionString())));
      }
      boolean isSameVersion = dataVersion.equals(iamVersion);
      LazyUserSession userSession = extractUserSession(values, isSameVersion);

      ConfigurationContext context = demapifyConfigurationContext(values).orElse(ConfigurationContext.defaultContext());

      FlowBasedIamSession session;
      // With a state ID, the session is restored with its nonces; without one, it is built from a
      // ticket, and the nonces key is not read.
      if (sessionStateId.isPresent()) {
        session = FlowBasedIamSession.createRestoredIamSession(sessionId, sessionStateId.get(),
                SessionNoncesMapifier.demapifyNonces(values.getValues("nonces")), context, userSession);
      } else {
        session = FlowBasedIamSession.createRestoredFromTicket(() -> sessionId, context, userSession);
      }
      // This check reads the raw stored values, not the stripped user session, so for older data
      // with a running flow it is still true and triggers flowFromOldVersion.
      boolean hasFlowSession = values.getOptionalValues("userSession").map(userSessionMapifier.get()::containsActiveFlowSession).orElse(false);
      if (hasFlowSession && !isSameVersion) {
        // A running flow serialized by another IAM version is aborted; the rest of the session is kept.
        return Result.failure(DeserializationFailedResult.flowFromOldVersion("Aborting running flow during IAM update.", session));
      }
      // The state machine is attached only when an active flow exists and its key is present;
      // decoding uses the flow session that is current when the state machine is first accessed.
      if (hasFlowSession && values.containsKey("stateMachine")) {
        // The state machine is only deserialized on first access, using the then current flow session.
        String serializedMachine = values.get("stateMachine");
        session.setStateMachine(new LazySupplier<>(serializedMachine,
                rawStateMachine -> stateMachineSerializer.get().deserializeStateMachine(rawStateMachine,
                        flowSession(session).get())));
      }
      return Result.result(session);
    } catch (RuntimeException e) {
      return Result.failure(DeserializationFailedResult.sessionNotDeserializable(e.getMessage()));
    }
  }

  /**
   * Without a userSession key, an empty, already supplied UserSessionImpl is used. Otherwise the
   * user ID is extracted eagerly from the possibly stripped raw values, while full decoding is
   * deferred to the LazySupplier.
   */
  private LazyUserSession extractUserSession(MapifiedValues values, boolean isSameVersion) {
    if (values.containsKey("userSession")) {
      MapifiedValues userSessionValues = values.getValues("userSession");

      boolean hasActiveFlow = userSessionMapifier.get().containsActiveFlowSession(userSessionValues);
      if (hasActiveFlow && !isSameVersion) {
        userSessionValues = UserSessionMapifierImpl.withoutFlowSession(userSessionValues);
      }
      Optional<UserId> userId = UserSessionMapifierImpl.extractUserId(userSessionValues);
      return LazyUserSession.createLazyUserSession(userId, new LazySupplier<>(
              userSessionValues,
              userSessionMapifier.get()::demapifyUserSession));
    } else {
      return LazyUserSession.alreadySupplied(new UserSessionImpl());
    }
  }

  private static Optional<InternalFlowSession> flowSession(FlowBasedIamSession flowBasedIamSession) {
    return flowBasedIamSession.getUserSession().getCurrentFlowSession();
  }

  /**
   * A ViolationException from JSON parsing is rewrapped as an unchecked FailureException.
   */
  private static MapifiedValues fromJson(String json) {
    try {
      return new MapifiedValues(JsonCoding.fromJson(json));
    } catch (ViolationException e) {
      throw new FailureException(e);
    }
  }

  /**
   * A missing context key yields the default context, so the returned Optional is always present.
   */
  private static Optional<ConfigurationContext> demapifyConfigurationContext(MapifiedValues values) {
    return values.transformOptional("context", ConfigurationContext::configurationContext)
            .or(() -> Optional.of(ConfigurationContext.defaultContext()));
  }

}
