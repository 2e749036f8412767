/*
 * This processor enforces temporary locks at three points. Before the flow starts, a lock becomes
 * a failure result. Before each step method, a lock becomes a temporary-lock step result built
 * with the step's own factory. After the initialize step and after each later step, the result is
 * given the lock's expiry. Every check first excludes users that don't exist, are invalid or are
 * permanently locked, so only otherwise usable accounts are reported as temporarily locked.
 * Temporary locking is optional, and when it is absent no result is changed.
 */
package com.taldezo.iam.authentication.domain.model.processor;

import com.taldezo.iam.authentication.application.configuration.processor.TemporaryLockingProcessorConfig;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.common.domain.model.templock.TemporaryLocking;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessor;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessorFailureResult;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessorResult;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResultFactory;
import com.taldezo.iam.flow.impl.domain.model.step.DefaultStepResultFactory;
import com.taldezo.iam.login.domain.model.templock.TemporaryLockStepResultFactory;
import com.google.common.base.Preconditions;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collection;
import java.util.Optional;

@LogicForConfig(TemporaryLockingProcessorConfig.class)
public class TemporaryLockingProcessor implements FlowProcessor {

  private final Provider<UserPrincipal> userPrincipal;
  /**
   * An empty Optional means temporary locking is not available, and every path then returns an
   * unchanged result.
   */
  private final Provider<Optional<TemporaryLocking>> temporaryLocking;


  @Inject
  public TemporaryLockingProcessor(Provider<UserPrincipal> userPrincipal, Provider<Optional<TemporaryLocking>> temporaryLocking) {
    this.userPrincipal = userPrincipal;
    this.temporaryLocking = temporaryLocking;
  }


  @Override
  public Optional<FlowProcessorFailureResult> preFlowStarted() {
    // No step exists before the flow starts, so a default factory builds both the lock step result
    // and the failure result.
    StepResultFactory stepResultFactory = new DefaultStepResultFactory();
    // getChangedResult is present only when a lock was found; an empty Optional lets the flow
    // start.
    return checkTemporaryValidityFailure(stepResultFactory)
        .getChangedResult()
        .map(stepResultWithError -> toFlowProcessorFailureResult(stepResultWithError, stepResultFactory));
  }


  private static FlowProcessorFailureResult toFlowProcessorFailureResult(StepResult stepResultWithError,
                                                                         StepResultFactory stepResultFactory) {
    // A lock result must carry an error, otherwise checkArgument throws IllegalArgumentException
    // before the failure is built.
    Preconditions.checkArgument(stepResultWithError.error().isPresent());
    return FlowProcessorFailureResult.failureResult(stepResultWithError.error().get(), stepResultWithError.metadata(),
        stepResultFactory);
  }


  @Override
  public FlowProcessorResult postProcessInitializeStepResult(StepResult initResult, FlowStep currentStep) {
    return augmentWithExpiryIfTempLocked(initResult);
  }


  @Override
  public FlowProcessorResult preStepMethod(FlowStep currentStep, String methodName, Collection<Object> arguments) {
    // The lock result is built with the current step's factory, so it matches that step; the
    // result is unchanged when no lock applies.
    return checkTemporaryValidityFailure(currentStep.stepResultFactory());
  }


  @Override
  public FlowProcessorResult postProcessStepResult(StepResult stepResult, FlowStep currentStep) {
    return augmentWithExpiryIfTempLocked(stepResult);
  }


  private FlowProcessorResult checkTemporaryValidityFailure(StepResultFactory stepResultFactory) {
    // Users that are missing, invalid or permanently locked get no temporary-lock result here.
    if (userPermanentlyInvalid()) {
      return FlowProcessorResult.unchangedResult();
    }
    Optional<TemporaryLocking.TemporaryLock> temporaryLock = retrieveTemporaryLockIfPresent();
    return temporaryLock
        .map(lock -> TemporaryLockStepResultFactory.newTemporaryLockStepResult(stepResultFactory, lock))
        .map(FlowProcessorResult::changedResult)
        .orElse(FlowProcessorResult.unchangedResult());
  }


  private FlowProcessorResult augmentWithExpiryIfTempLocked(StepResult stepResult) {
    if (userPermanentlyInvalid()) {
      return FlowProcessorResult.unchangedResult();
    }
    Optional<TemporaryLocking.TemporaryLock> temporaryLock = retrieveTemporaryLockIfPresent();
    if (temporaryLock.isPresent()) {
      // The incoming result is kept and only enriched with the lock's expiry, unlike the pre-step
      // check, which replaces it.
      StepResult result = TemporaryLockStepResultFactory.augmentStepResultWithTemporaryLockExpiry(stepResult, temporaryLock.get());
      return FlowProcessorResult.changedResult(result);
    }
    return FlowProcessorResult.unchangedResult();
  }


  private boolean userPermanentlyInvalid() {
    UserPrincipal principal = userPrincipal.get();
    // Short-circuit order matters: validity and lockability are read only for existing principals,
    // and both Optionals must be present for them, else get() throws NoSuchElementException.
    return !principal.exists()
           || !principal.getValidity().get().isValid()
           || principal.asLockable().get().isLocked();
  }


  private Optional<TemporaryLocking.TemporaryLock> retrieveTemporaryLockIfPresent() {
    UserPrincipal principal = userPrincipal.get();
    // Both conditions are needed because user() is only called for an existing principal, and
    // checkTemporaryLock may itself return empty.
    if (temporaryLocking.get().isPresent() && principal.exists()) {
      return temporaryLocking.get().get().checkTemporaryLock(principal.user());
    }
    return Optional.empty();
  }

}
