/*
 * Looks up a target application in the repository and hands it to
 * InternalApplicationAccessService; the lookup is the default application, an application by id, a
 * one-shot application by id, or the application for a forward URI with the default as fallback.
 * The access and reuse paths pass the internal result through callAccessMethodIfNecessary. That
 * method replaces the result with AccessCall.access() when the next step action is named
 * ACCESS_CALL_REQUIRED. The two startNewFlow methods return the internal result unchanged. Every
 * dependency is a Provider, resolved with get() on each call rather than at construction.
 */
package com.taldezo.iam.authentication.application.service;

import com.taldezo.iam.authentication.application.service.targetapp.TargetApplicationRepository;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.flow.ApplicationId;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.shared.application.service.AccessCall;
import com.taldezo.iam.flow.shared.domain.model.step.access.AccessFlowStep;
import com.taldezo.iam.login.api.domain.model.location.ForwardLocation;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

public final class ApplicationAccessService {

  private static final ELogger LOG = ELoggerFactory.getLogger(ApplicationAccessService.class);

  private final Provider<InternalApplicationAccessService> internalService;
  private final Provider<TargetApplicationRepository> repository;
  private final Provider<AccessCall> accessCall;

  @Inject
  public ApplicationAccessService(
      Provider<TargetApplicationRepository> repository,
      Provider<InternalApplicationAccessService> internalService,
      Provider<AccessCall> accessCall) {
    this.repository = repository;
    this.internalService = internalService;
    this.accessCall = accessCall;
  }

  public FlowResult accessDefaultApplication(Optional<ForwardLocation> forwardLocation) {
    return callAccessMethodIfNecessary(
        internalService.get().access(repository.get().getDefaultApplication(), forwardLocation));
  }

  /**
   * No ACCESS_CALL_REQUIRED follow-up is done here, so if the new flow stops at that step the
   * caller receives it as the next step.
   */
  public FlowResult startNewFlowForDefaultApplication(
      InternalApplicationAccessService.FlowSessionUpdater flowSessionUpdater) {
    return internalService
        .get()
        .startNewFlow(repository.get().getDefaultApplication(), flowSessionUpdater);
  }

  public FlowResult access(ApplicationId applicationId, Optional<ForwardLocation> forwardLocation) {
    return callAccessMethodIfNecessary(
        internalService
            .get()
            .access(repository.get().getByApplicationId(applicationId), forwardLocation));
  }

  public FlowResult accessOneShot(ApplicationId applicationId) {
    return callAccessMethodIfNecessary(
        internalService
            .get()
            .accessOneShot(repository.get().getOneShotApplicationById(applicationId)));
  }

  public FlowResult startNewFlowForApplication(
      ApplicationId applicationId,
      InternalApplicationAccessService.FlowSessionUpdater flowSessionUpdater) {
    return internalService
        .get()
        .startNewFlow(repository.get().getByApplicationId(applicationId), flowSessionUpdater);
  }

  public FlowResult startNewFlowOrReuseIfSameLocationUri(ForwardLocation location) {
    return callAccessMethodIfNecessary(
        internalService
            .get()
            .startNewFlowOrReuseIfSameLocationUri(
                repository.get().getByForwardURIOrDefault(location), location));
  }

  /**
   * Compares the action's name() string with the enum constant's name rather than comparing
   * StepAction objects. For example, a result whose next step is ACCESS_CALL_REQUIRED is dropped
   * and AccessCall's result is returned, while a completed result or any other next step passes
   * through unchanged.
   */
  private FlowResult callAccessMethodIfNecessary(FlowResult flowResult) {
    if (flowResult.nextStep().isPresent()
        && flowResult
            .nextStep()
            .get()
            .name()
            .equals(AccessFlowStep.AccessStepActions.ACCESS_CALL_REQUIRED.name())) {
      LOG.debug("Automatically calling access() method on current step.");
      return accessCall.get().access();
    } else {
      return flowResult;
    }
  }
}
