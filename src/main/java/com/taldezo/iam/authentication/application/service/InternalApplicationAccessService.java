/*
 * Decides whether the current request may access a target application, using the flow session held
 * by MultiFlowManager. With no running flow, it prepares a first flow session through the
 * repository, applies a FlowSessionUpdater such as storing the forward URI, runs any handover
 * flows and logs the outcome. A running flow that belongs to another application, or that stored
 * another forward URI, yields the session's last step result with UNEXPECTED_CALL. A running flow
 * whose config hash no longer belongs to the target application raises
 * ConfigurationChangeException. Results that still have a next step get NOT_AUTHORIZED unless the
 * access is one-shot.
 */
package com.taldezo.iam.authentication.application.service;

import com.taldezo.iam.authentication.application.service.flow.session.AuthenticationFlowSessionRepository;
import com.taldezo.iam.authentication.domain.model.session.CurrentApplicationId;
import com.taldezo.iam.authentication.domain.model.targetapp.TargetApplication;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.flow.ApplicationId;
import com.taldezo.iam.flow.api.domain.model.flow.Flow;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.application.configuration.flow.FlowConfigHash;
import com.taldezo.iam.flow.domain.model.flow.handover.FlowHandover;
import com.taldezo.iam.flow.domain.model.result.FlowResultImpl;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.domain.model.statemachine.runtime.ConfigurationChangeException;
import com.taldezo.iam.flow.domain.model.statemachine.runtime.FlowExceptionHandler;
import com.taldezo.iam.flow.domain.service.MultiFlowManager;
import com.taldezo.iam.login.api.domain.model.location.ForwardLocation;
import com.taldezo.iam.login.domain.model.targetapp.TargetApplicationAccessForwardURI;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/** Implements the internal access logic for target applications. */
public class InternalApplicationAccessService {

  private static final ELogger LOG = ELoggerFactory.getLogger(InternalApplicationAccessService.class);
  private final Provider<MultiFlowManager> multiFlowManager;
  /**
   * Empty when there is no application context; the methods below require it whenever a flow
   * session exists, and fail through orElseThrow or checkPresent if it is missing.
   */
  private final Provider<Optional<CurrentApplicationId>> applicationId;
  private final Provider<Flow> flow;
  private final Provider<FlowHandover> flowHandover;
  private final Provider<AuthenticationFlowSessionRepository> flowSessionRepository;
  private final Provider<FlowExceptionHandler> exceptionHandler;

  @Inject
  public InternalApplicationAccessService(
      Provider<MultiFlowManager> multiFlowManager,
      Provider<Optional<CurrentApplicationId>> applicationId,
      Provider<Flow> flow,
      Provider<FlowHandover> flowHandover,
      Provider<AuthenticationFlowSessionRepository> flowSessionRepository,
      Provider<FlowExceptionHandler> exceptionHandler) {

    this.multiFlowManager = multiFlowManager;
    this.applicationId = applicationId;
    this.flow = flow;
    this.flowHandover = flowHandover;
    this.flowSessionRepository = flowSessionRepository;
    this.exceptionHandler = exceptionHandler;
  }

  /**
   * Refuses whenever any flow is running, whatever its application, and returns UNEXPECTED_CALL
   * from that flow. Only when there is no current session does it prepare a new one with the
   * caller's updater, as a non-one-shot access.
   */
  public FlowResult startNewFlow(
      TargetApplication targetApp, FlowSessionUpdater flowSessionUpdater) {
    Optional<InternalFlowSession> currentFlow = multiFlowManager.get().getCurrentFlowSession();
    if (currentFlow.isPresent()) {
      LOG.info(
          String.format(
              "A flow is already in progress for application %s, user is NOT authorized to access application %s",
              LogUtil.quote(applicationId.get().orElseThrow().id()),
              LogUtil.quote(targetApp.getApplicationId().getApplicationId())));
      return getUnexpectedCallErrorFromLastFlowStep(currentFlow.get());
    }
    return checkAccessForApplication(targetApp, flowSessionUpdater, false);
  }

  /**
   * A running flow is reused only if its stored forward URI equals the requested one; the
   * application id is read for logging but not compared. For example, a stored /a and a requested
   * /b return UNEXPECTED_CALL, and a missing stored URI also counts as a mismatch.
   */
  public FlowResult startNewFlowOrReuseIfSameLocationUri(
      TargetApplication targetApp, ForwardLocation forwardLocation) {
    Optional<InternalFlowSession> currentFlow = multiFlowManager.get().getCurrentFlowSession();
    if (currentFlow.isPresent()) {
      CurrentApplicationId flowSessionAppId =
          ViolationException.checkPresent(applicationId.get(), "Expecting application ID to be present.");
      Optional<URI> currentFlowSessionLocation = locationFromCurrentFlowSession(currentFlow);
      if (currentFlowSessionLocation.isEmpty()
          || !currentFlowSessionLocation.get().equals(forwardLocation.value())) {
        LOG.info(
            String.format(
                "A flow is already in progress with application URI %s for application %s, user is NOT authorized to access application %s with URI %s",
                LogUtil.logSafeQuote(
                    currentFlowSessionLocation.isEmpty()
                        ? "<not available>"
                        : currentFlowSessionLocation.get().toASCIIString()),
                LogUtil.quote(flowSessionAppId),
                LogUtil.quote(targetApp.getApplicationId().getApplicationId()),
                LogUtil.logSafeQuote(forwardLocation)));
        return getUnexpectedCallErrorFromLastFlowStep(currentFlow.get());
      } else {
        // the running flow must still be part of the target application's configuration
        final Optional<?> flowContext =
            targetApp.getFlowByConfigHash(currentFlow.get().getFlowConfigHash());
        if (flowContext.isEmpty()) {
          throw new ConfigurationChangeException(
              "Cannot continue flow because configuration has changed");
        }
      }
    }
    // Both new and reused sessions get the forward URI written with putOrMergeAttribute before the
    // flow runs.
    return checkAccessForApplication(
        targetApp, InternalApplicationAccessService.FlowSessionUpdater.forwardLocationUpdater(forwardLocation), false /*oneShot*/);
  }

  /**
   * Walks from the session attributes to the optional TargetApplicationAccessForwardURI and then
   * to its unverified URI; an empty input or a missing attribute gives an empty result.
   */
  private static Optional<URI> locationFromCurrentFlowSession(
      Optional<InternalFlowSession> currentFlow) {
    return currentFlow
        .map(FlowSession::flowAttributes)
        .flatMap(attr -> attr.tryGetAttribute(TargetApplicationAccessForwardURI.class))
        .map(TargetApplicationAccessForwardURI::getUnverifiedForwardUri);
  }

  public FlowResult access(TargetApplication targetApp, Optional<ForwardLocation> forwardLocation) {
    return accessInternal(targetApp, forwardLocation, false /*oneShot*/);
  }

  public FlowResult accessOneShot(TargetApplication targetApp) {
    return accessInternal(targetApp, Optional.empty(), true /*oneShot*/);
  }

  /**
   * Checks run in a fixed order. With no session, a flow is started. A different application id,
   * or a requested forward URI that differs from the stored one, returns UNEXPECTED_CALL. A known
   * config hash continues the flow, and anything else destroys the multi-flow and throws.
   */
  private FlowResult accessInternal(
      TargetApplication targetApplication,
      Optional<ForwardLocation> forwardLocation,
      boolean oneShot) {
    Optional<InternalFlowSession> currentFlow = multiFlowManager.get().getCurrentFlowSession();
    // Without a forward location the no-op updater is used, so any URI already stored in the
    // session is left as it is.
    FlowSessionUpdater flowSessionUpdater =
        forwardLocation.map(InternalApplicationAccessService.FlowSessionUpdater::forwardLocationUpdater).orElseGet(FlowSessionUpdater::noUpdater);

    if (currentFlow.isEmpty()) {
      // there is no flow session, start a new flow with the given app
      return checkAccessForApplication(targetApplication, flowSessionUpdater, oneShot);
    }

    // check if we have an app context (there must be one, because there is a flow session) and if
    // it is the requested one
    CurrentApplicationId flowSessionAppId =
        ViolationException.checkPresent(applicationId.get(), "Expecting application ID to be present.");
    if (!targetApplication.getApplicationId().equals(flowSessionAppId.applicationId())) {
      LOG.info(
          String.format(
              "Currently on flow for application %s, user is NOT authorized to access application %s",
              LogUtil.quote(flowSessionAppId),
              LogUtil.quote(targetApplication.getApplicationId().getApplicationId())));
      return getUnexpectedCallErrorFromLastFlowStep(currentFlow.get());
    }

    // a requested forward location must match the one stored in the flow session
    Optional<URI> currentFlowSessionLocation = locationFromCurrentFlowSession(currentFlow);
    // Only a supplied location is compared; when none is given, any stored URI, or none at all, is
    // accepted.
    if (forwardLocation.isPresent()
        && (currentFlowSessionLocation.isEmpty()
            || !currentFlowSessionLocation.get().equals(forwardLocation.get().value()))) {
      LOG.info(
          String.format(
              "A flow for application %s is already in progress with forward location %s, user is NOT authorized to access application forward location %s",
              LogUtil.quote(flowSessionAppId),
              LogUtil.logSafeQuote(
                  currentFlowSessionLocation.isEmpty()
                      ? "<not available>"
                      : currentFlowSessionLocation.get().toASCIIString()),
              LogUtil.logSafeQuote(forwardLocation)));
      return getUnexpectedCallErrorFromLastFlowStep(currentFlow.get());
    }

    List<FlowConfigHash> possibleFlowConfigHashes = targetApplication.getAllFlowConfigHashes();
    if (possibleFlowConfigHashes.contains(currentFlow.get().getFlowConfigHash())) {
      return checkAccessForApplication(targetApplication, flowSessionUpdater, oneShot);
    }

    // we are in the same target application, but the running flow is no longer configured for it,
    // kill the session
    multiFlowManager.get().destroyCurrentMultiFlow();
    throw new ConfigurationChangeException(
        String.format(
            "Destroying flow session due to a context switch during a running flow or a manual configuration change. FlowConfigHash '%s' was not found.",
            currentFlow.get().getFlowConfigHash()));
  }

  /**
   * Attaches UNEXPECTED_CALL to a result rebuilt from the session's last StepResult, so the
   * response still describes the running flow's step. A session with no last result raises
   * ViolationException.
   */
  private FlowResult getUnexpectedCallErrorFromLastFlowStep(InternalFlowSession flowSession) {
    StepResult lastResult =
        ViolationException.checkPresent(flowSession.lastResult(),
            "Expected a stepResult for an existing flowSession");
    return FlowResultImpl.withError(
        FlowResultImpl.of(lastResult), GenericStepError.UNEXPECTED_CALL);
  }

  /**
   * Prepares or restores the flow, then lets FlowHandover run any following flows from its last
   * result. It logs one of three outcomes: completed, in progress with a next step, or ended
   * without completion.
   */
  private FlowResult checkAccessForApplication(
      TargetApplication targetApp, FlowSessionUpdater flowSessionUpdater, boolean oneShot) {
    Flow currentFlow = prepareOrRestoreCurrentFlow(targetApp, flowSessionUpdater);

    FlowResult lastFlowResult = flowHandover.get().runNextFlowsIfPresent(currentFlow.lastResult());

    ApplicationId applicationId = targetApp.getApplicationId();
    if (lastFlowResult.flowCompletedSuccessfully()) {
      LOG.info("Flow succeeded, user is authorized to access application " + LogUtil.quote(applicationId));
    } else if (lastFlowResult.nextStep().isPresent()) {
      LOG.info(
          "Flow in progress, user is NOT yet authorized to access application "
              + LogUtil.quote(applicationId));
    } else {
      LOG.info(
          "Flow cannot be completed, user is currently NOT authorized to access application "
              + LogUtil.quote(applicationId));
    }

    // Example: with oneShot false and a pending next step, the result is returned with
    // NOT_AUTHORIZED added, while with oneShot true it is returned unchanged. Completed results
    // and results with no next step are returned as they are in both cases.
    if (lastFlowResult.nextStep().isPresent() && !oneShot) {
      return FlowResultImpl.withError(lastFlowResult, GenericStepError.NOT_AUTHORIZED);
    }
    return lastFlowResult;
  }

  /**
   * The repository call returns the current session or prepares a first one for the application.
   * The check then requires MultiFlowManager to report a current session before the updater writes
   * to it and the Flow provider is resolved. Any RuntimeException, including a failed check or a
   * failing updater, is converted by FlowExceptionHandler into the exception that is thrown.
   */
  private Flow prepareOrRestoreCurrentFlow(
          TargetApplication targetApplication,
          FlowSessionUpdater flowSessionUpdater) {
    try {

      InternalFlowSession currentOrNewFlowSession =
          flowSessionRepository.get().getCurrentOrPrepareFirstFlowSession(targetApplication);

      FailureException.checkTrue(
          multiFlowManager.get().getCurrentFlowSession().isPresent(),
          "Flow session must be present");

      flowSessionUpdater.accept(currentOrNewFlowSession);

      return flow.get();

    } catch (RuntimeException e) {
      throw exceptionHandler.get().toFailureException(e);
    }
  }

  /**
   * A Consumer of FlowSession that is applied to the current or new session before the flow is
   * resolved; the factories give either a no-op or a writer of the forward URI attribute.
   */
  @FunctionalInterface
  public interface FlowSessionUpdater extends Consumer<FlowSession> {

    static FlowSessionUpdater noUpdater() {
      return flowSession -> {};
    }

    static FlowSessionUpdater forwardLocationUpdater(ForwardLocation forwardLocation) {
      return flowSession ->
          flowSession.flowAttributes().putOrMergeAttribute(
              TargetApplicationAccessForwardURI.targetApplicationAccessForwardURI(forwardLocation.value()));
    }
  }
}
