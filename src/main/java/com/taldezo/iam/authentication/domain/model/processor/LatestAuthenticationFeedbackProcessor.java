/*
 * After the initialize step and after each later step, this processor records the signed-in user's
 * latest login attempt and latest successful login in a flow attribute, then attaches that record
 * to the step result. The attribute is a LatestAuthenticationAttempt map keyed by user id. It is
 * written only the first time a user is seen in the flow, so every later step reuses that first
 * snapshot. Storing always runs before attaching, so the attach step finds the entry whenever a
 * user exists.
 */
package com.taldezo.iam.authentication.domain.model.processor;

import com.taldezo.iam.authentication.application.configuration.processor.LatestAuthenticationFeedbackProcessorConfig;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessor;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessorResult;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserDependentFlowSession;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Date;
import java.util.Map;
import java.util.Optional;

@LogicForConfig(LatestAuthenticationFeedbackProcessorConfig.class)
public final class LatestAuthenticationFeedbackProcessor implements FlowProcessor {

  /**
   * Key under which the LatestAuthentication is added to the step result's additional attributes.
   */
  private static final String LATEST_AUTHENTICATION_ADDITIONAL_ATTRIBUTE_KEY = "latestAuthentication";

  /**
   * Providers are resolved with get() on every call, so each invocation reads the current
   * principal, attribute store and flow session.
   */
  private final Provider<UserPrincipal> userPrincipal;
  private final Provider<FlowAttributeRepository> attributes;
  private final Provider<UserDependentFlowSession> flowSession;


  @Inject
  public LatestAuthenticationFeedbackProcessor(Provider<UserPrincipal> userPrincipal,
                                               Provider<FlowAttributeRepository> attributes,
                                               Provider<UserDependentFlowSession> flowSession) {
    this.userPrincipal = userPrincipal;
    this.attributes = attributes;
    this.flowSession = flowSession;
  }


  @Override
  public FlowProcessorResult postProcessInitializeStepResult(StepResult initResult, FlowStep currentStep) {
    storeLatestAttemptInSession();

    return addLatestAuthenticationAdditionalAttribute(initResult);
  }


  @Override
  public FlowProcessorResult postProcessStepResult(StepResult result, FlowStep currentStep) {
    storeLatestAttemptInSession();

    return addLatestAuthenticationAdditionalAttribute(result);
  }


  private void storeLatestAttemptInSession() {
    // Without an existing user there is no user record to read dates from, so nothing is stored.
    if (!userPrincipal.get().exists()) {
      return;
    }

    UserId userId = userPrincipal.get().getId();

    Optional<LatestAuthentication> existingInfo = getLatestAuthentication(userId);
    // Skipping users that already have an entry keeps the first snapshot, so later changes to the
    // user record are not re-read in this flow. For a new entry, putOrMergeAttribute goes through
    // mergeWith, where entries from the new attribute replace existing ones for the same user id.
    if (existingInfo.isEmpty()) {
      PersistentUser user = userPrincipal.get().user();

      // The successful flag is true only when both dates lie within 2000 ms of each other. For
      // example, an attempt at 10:00:00.000 and a success at 10:00:01.500 give true, while a
      // success an hour before the attempt gives false, since the latest attempt was not the
      // successful one.
      LatestAuthentication latestAttempt = new LatestAuthentication(
          user.getLatestLoginAttempt(), user.getLatestSuccessfulLogin());
      attributes.get().putOrMergeAttribute(new LatestAuthenticationAttempt(Map.of(userId, latestAttempt)));
    }
  }


  private FlowProcessorResult addLatestAuthenticationAdditionalAttribute(StepResult result) {
    if (!userPrincipal.get().exists()) {
      return FlowProcessorResult.unchangedResult();
    }
    // The attribute is added only to results without result data that are not failures and only
    // once the flow session knows the user's identity.
    if (result.resultData().isEmpty() && isApplicableStepResult(result) && isUserIdentified()) {
      // The (Date) cast selects the Date constructor, because a bare null would be ambiguous with
      // the Optional constructor. The fallback has empty attemptAt and successful, so the
      // attribute is still added but mapifies with neither key.
      LatestAuthentication latestAuthentication = getLatestAuthentication(userPrincipal.get().getId())
          .orElse(new LatestAuthentication((Date) null, null));

      result = result.toBuilder()
          .addAdditionalAttribute(LATEST_AUTHENTICATION_ADDITIONAL_ATTRIBUTE_KEY, latestAuthentication)
          .build();

      return FlowProcessorResult.changedResult(result);
    }
    return FlowProcessorResult.unchangedResult();
  }


  private boolean isApplicableStepResult(StepResult result) {
    return !result.hasAnyType(StepResult.StepResultType.FAIL, StepResult.StepResultType.INTERNAL_ERROR);
  }


  private boolean isUserIdentified() {
    return flowSession.get().getUserIdentity().isPresent();
  }


  private Optional<LatestAuthentication> getLatestAuthentication(UserId userId) {
    // Empty when no LatestAuthenticationAttempt attribute exists yet or when it has no entry for
    // this user.
    return attributes.get().tryGetAttribute(LatestAuthenticationAttempt.class)
        .flatMap(attr -> attr.getLatestAuthentication(userId));
  }
}
