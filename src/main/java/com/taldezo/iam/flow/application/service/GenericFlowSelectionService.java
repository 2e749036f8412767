/*
 * Resolves a flow ID to its configured hash, then either resumes the current flow session or
 * prepares and starts a new one, and returns a FlowResult the caller uses to go on. accessFlow is
 * the entry point: it calls findFlowConfigHash, asks the MultiFlowManager for a current session,
 * and branches to tryContinueCurrentFlow or to startNewFlow, which chains prepareNewFlow and
 * startPreparedFlow. Both branches build their result from the session's last result through
 * lastFlowResult. If the session's hash differs from the requested one, the last result is
 * returned tagged with UNEXPECTED_CALL and no flow is switched.
 */
package com.taldezo.iam.flow.application.service;

import com.taldezo.iam.base.api.domain.model.exception.EntityNotFoundException;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.application.configuration.flow.FlowConfigHash;
import com.taldezo.iam.flow.application.service.flow.GenericFlowConfigRepository;
import com.taldezo.iam.flow.application.service.session.GenericFlowSessionRepository;
import com.taldezo.iam.flow.domain.model.flow.handover.FlowHandover;
import com.taldezo.iam.flow.domain.model.result.FlowResultImpl;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.domain.service.MultiFlowManager;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * Selects a flow and prepares or continues it.
 */
public class GenericFlowSelectionService {

  private static final ELogger LOG = ELoggerFactory.getLogger(GenericFlowSelectionService.class);

  private final GenericFlowConfigRepository configRepository;
  /**
   * The manager, session repository and handover are held as Providers, and get() is called each
   * time one is used rather than once at construction.
   */
  private final Provider<MultiFlowManager> multiFlowManager;
  private final Provider<GenericFlowSessionRepository> flowSessionRepository;
  private final Provider<FlowHandover> flowHandover;

  @Inject
  public GenericFlowSelectionService(
          GenericFlowConfigRepository configRepository,
          Provider<MultiFlowManager> multiFlowManager,
          Provider<GenericFlowSessionRepository> flowSessionRepository,
          Provider<FlowHandover> flowHandover) {
    this.configRepository = configRepository;
    this.multiFlowManager = multiFlowManager;
    this.flowSessionRepository = flowSessionRepository;
    this.flowHandover = flowHandover;
  }

  /**
   * Access the flow identified by the flow ID, which can be continued using the returned result object.
   * <p>
   * Either prepares or resumes the flow. If the current flow has the same ID (based on the flow hash) as the flow we are
   * trying to access, we will resume it.
   */
  public FlowResult accessFlow(FlowId flowId) {
    // Resolving first means an unknown ID throws before any session is read or created.
    FlowConfigHash flowConfigHash = findFlowConfigHash(flowId);
    Optional<InternalFlowSession> currentFlowSession = multiFlowManager.get().getCurrentFlowSession();
    if (currentFlowSession.isPresent()) {
      return tryContinueCurrentFlow(currentFlowSession.get(), flowConfigHash);
    } else {
      return startNewFlow(flowConfigHash, flowId);
    }
  }

  /** Find the flow config hash with the specified flow ID. May throw an {@link EntityNotFoundException}. */
  public FlowConfigHash findFlowConfigHash(FlowId flowId) {
    Optional<FlowConfigHash> flowConfigHash = configRepository.resolveFlowId(flowId);
    if (flowConfigHash.isEmpty()) {
      // An unknown ID tears down the whole current multi-flow before throwing.
      multiFlowManager.get().destroyCurrentMultiFlow();
      throw new EntityNotFoundException("Unknown flow ID:" + LogUtil.logSafeString(flowId));
    }
    return flowConfigHash.get();
  }

  /** Start the default flow. */
  public FlowResult selectDefaultFlow() {
    // Takes the same path as accessFlow. A missing default ID ends in FailureException.
    return configRepository.getDefaultFlowId()
            .map(this::accessFlow)
            .orElseThrow(() -> new FailureException("This flow type has no default flow"));
  }

  public FlowResult tryContinueCurrentFlow(InternalFlowSession currentFlowSession, FlowConfigHash flowConfigHash) {
    // The last result is read before the hash check so the error result can carry it. A session
    // without one throws FailureException.
    FlowResult lastResult = lastFlowResult(currentFlowSession);
    // Example: the session is on hash A and hash B is requested, so the caller gets A's last
    // result with UNEXPECTED_CALL and the session is left as it was.
    if (!currentFlowSession.getFlowConfigHash().equals(flowConfigHash)) {
      LOG.info(
              "Currently on different flow. Flows must be completed or aborted before a new flow can be started.");
      return FlowResultImpl.withError(lastResult,
              GenericStepError.UNEXPECTED_CALL);
    }

    // Only nextStep and additionalAttributes are copied, so the last result's data and metadata
    // are not part of the resumed result.
    return FlowResultImpl.builder()
            .nextStep(lastResult.nextStep())
            .additionalAttributes(lastResult.additionalAttributes())
            .build();
  }

  public FlowResult startNewFlow(FlowConfigHash flowConfigHash, FlowId flowId) {
    // Preparation throws if a session already exists or the continuation checker refuses the
    // start.
    var flowSession = prepareNewFlow(flowConfigHash);

    return startPreparedFlow(flowConfigHash, flowId, flowSession);
  }

  public InternalFlowSession prepareNewFlow(FlowConfigHash flowConfigHash) {
    return flowSessionRepository.get().prepareNewFlowSession(flowConfigHash);
  }

  public FlowResult startPreparedFlow(FlowConfigHash flowConfigHash, FlowId flowId, InternalFlowSession flowSession) {
    LOG.info(String.format("Starting new flow '%s'", flowId.getFlowId()));
    multiFlowManager.get().startFlowSessionIfNotYetStarted();
    FlowResult lastResult = lastFlowResult(flowSession);
    // The check uses the hash stored on the passed session, so a session prepared for another hash
    // yields UNEXPECTED_CALL.
    if (!flowSession.getFlowConfigHash().equals(flowConfigHash)) {
      LOG.info(
              "Currently on different flow. Flows must be completed or aborted before a new flow can be started.");
      return FlowResultImpl.withError(lastResult,
              GenericStepError.UNEXPECTED_CALL);
    }

    // With no next step the flow has nothing left to do, and only then are follow-up flows handed
    // over. The returned value is still lastResult as it was.
    if (lastResult.nextStep().isEmpty()) {
      flowHandover.get().runNextFlowsIfPresent(lastResult);
    }
    return lastResult;
  }

  /**
   * Wraps the stored last result with FlowResultImpl.of, then passes it through failRetryToStay.
   */
  private FlowResult lastFlowResult(InternalFlowSession flowSession) {
    return flowSession.lastResult()
            .map(FlowResultImpl::of)
            .map(GenericFlowSelectionService::failRetryToStay)
            .orElseThrow(() -> new FailureException("Current flow should have a last result"));
  }

  /**
   * A failed result that still names a next step is rebuilt from just nextStep, data, metadata and
   * additionalAttributes, so the original's failure state is not copied and the caller stays on
   * that step to retry. Any other result is returned as is.
   */
  private static FlowResult failRetryToStay(FlowResult result) {
    if (result.isFailed() && result.nextStep().isPresent()) {
      return FlowResultImpl.builder()
              .nextStep(result.nextStep()) // retry
              .data(result.data())
              .metadata(result.metadata())
              .additionalAttributes(result.additionalAttributes())
              .build();
    } else {
      return result;
    }
  }
}
