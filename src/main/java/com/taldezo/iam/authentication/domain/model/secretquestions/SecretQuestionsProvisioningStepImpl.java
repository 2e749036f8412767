/*
 * Runs a flow step that makes a known user answer secret questions. initialize skips the step when
 * the service reports nothing to provision, and otherwise stays in it with a status attribute
 * attached. retrieve returns the current question status as result data. provision registers the
 * submitted answers, then fails with a retry, stays while answers are still missing, or succeeds.
 * Every public flow method resolves the user id from the current principal and fails when no
 * identity is known.
 */
package com.taldezo.iam.authentication.domain.model.secretquestions;

import static com.taldezo.iam.authentication.domain.model.secretquestions.SecretQuestionsProvisioningStep.SecretQuestionsStepAction.SECRET_QUESTIONS_PROVISIONING_REQUIRED;
import static com.taldezo.iam.flow.api.domain.model.step.GenericStepError.VALIDATION_FAILED;

import com.taldezo.iam.authentication.application.configuration.secretquestions.SecretQuestionsProvisioningStepConfig;
import com.taldezo.iam.authentication.domain.service.secretquestions.SecretQuestionsLoginService;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResultBuilder;
import com.taldezo.iam.flow.domain.model.ValidationStepResultData;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@LogicForConfig(SecretQuestionsProvisioningStepConfig.class)
public final class SecretQuestionsProvisioningStepImpl implements SecretQuestionsProvisioningStep {

  private static final String MISSING_SECRET_QUESTION_ANSWERS_META_DATA_KEY = "missingSecretQuestionAnswers";
  /**
   * Key under which addStatus attaches a map holding the missing-answer count ("missingAnswers")
   * and a "questions" list of id/provisioned entries.
   */
  private static final String SECRET_QUESTIONS_STATUS_ATTRIBUTE = "secretQuestionsInfo";
  private static final String NUM_MISSING_ATTRIBUTE = "missingAnswers";
  private static final String QUESTIONS_ATTRIBUTE = "questions";
  private static final String ID_ATTRIBUTE = "id";
  private static final String PROVISIONED_ATTRIBUTE = "provisioned";

  /**
   * Both providers are resolved with get() on each use, so every call reads the principal and
   * service current at that moment rather than one captured at construction.
   */
  private final Provider<PrincipalInfo> user;
  private final Provider<SecretQuestionsLoginService> service;
  private final HelpdeskLogger helpdeskLogger;

  @Inject
  public SecretQuestionsProvisioningStepImpl(Provider<PrincipalInfo> user,
      Provider<SecretQuestionsLoginService> service, HelpdeskLogger helpdeskLogger) {
    this.user = user;
    this.service = service;
    this.helpdeskLogger = helpdeskLogger;
  }

  /**
   * When provisioning is needed, the step stays put and carries the status attribute so the client
   * can show which questions remain; otherwise the flow moves past this step.
   */
  public StepResult initialize() {
    if (isProvisioningRequired()) {
      return addStatus(stepResultFactory().stay(SECRET_QUESTIONS_PROVISIONING_REQUIRED)).build();
    } else {
      return stepResultFactory().skip().build();
    }
  }

  public String getDescription() {
    return "Secret Questions Provisioning Step";
  }

  @Override
  public StepResult retrieve() {
    // The status is fetched once and feeds both the result data and the missing-answers metadata,
    // so the two always agree.
    SecretQuestionStatusList status = service.get().status(userId());
    return stepResultFactory().stay(SECRET_QUESTIONS_PROVISIONING_REQUIRED)
        .resultData(status)
        .addMetadataItem(MISSING_SECRET_QUESTION_ANSWERS_META_DATA_KEY, status.getMissingAnswers())
        .build();
  }

  @Override
  public StepResult provision(SecretQuestionsProvision provisions) {
    // An invalid result ends in failRetry with the validation result attached, so the user can
    // correct the answers and submit again.
    ValidationResult validationResult = service.get().register(userId(), provisions);
    if (!validationResult.isValid()) {
      helpdeskLogger.log(userId(),
          "One or several answers to secret questions are invalid. No answers have been provisioned.");
      return addStatus(stepResultFactory().failRetry(VALIDATION_FAILED, SECRET_QUESTIONS_PROVISIONING_REQUIRED))
          .resultData(new ValidationStepResultData(validationResult)).build();
    }
    // Even a valid registration may leave answers outstanding, for example when only some
    // questions were answered, so the requirement is checked again before reporting success.
    if (isProvisioningRequired()) {
      return addStatus(stepResultFactory().stay(SECRET_QUESTIONS_PROVISIONING_REQUIRED)).build();
    } else {
      helpdeskLogger.log(userId(), "Successfully provisioned secret questions");
      return stepResultFactory().success().build();
    }
  }

  /**
   * Calls the service for a fresh status separately from isProvisioningRequired. For two questions
   * where only the first is answered, it attaches roughly {missingAnswers: n, questions: [{id: q1,
   * provisioned: true}, {id: q2, provisioned: false}]}. Map.of rejects nulls, so a question with a
   * null id throws.
   */
  private StepResultBuilder addStatus(StepResultBuilder builder) {
    SecretQuestionStatusList status = service.get().status(userId());
    Map<String, Object> map = new HashMap<>();
    map.put(NUM_MISSING_ATTRIBUTE, status.getMissingAnswers());
    List<Map<String, Object>> questions = new ArrayList<>();
    status.getSecretQuestions()
        .forEach(q -> questions.add(Map.of(ID_ATTRIBUTE, q.getId(), PROVISIONED_ATTRIBUTE, q.isAnswerProvisioned())));
    map.put(QUESTIONS_ATTRIBUTE, questions);
    builder.addAdditionalAttribute(SECRET_QUESTIONS_STATUS_ATTRIBUTE, map);
    return builder;
  }

  private boolean isProvisioningRequired() {
    return service.get().isProvisioningRequired(userId());
  }

  /**
   * Throws FailureException("User must be known") when the principal has no known identity.
   * provision may call this up to three times for one request.
   */
  private String userId() {
    return user.get().getKnownIdentity().map(identity -> identity.id().getValue())
        .orElseThrow(() -> new FailureException("User must be known"));
  }

}
