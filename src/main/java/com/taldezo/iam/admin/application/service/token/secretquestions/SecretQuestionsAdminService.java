package com.taldezo.iam.admin.application.service.token.secretquestions;

import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.application.configuration.secretquestion.SecretQuestionsSettings;
import com.taldezo.iam.common.domain.model.token.secretquestions.SecretQuestion;
import com.taldezo.iam.common.domain.model.token.secretquestions.SecretQuestionAnswer;
import com.taldezo.iam.common.domain.model.token.secretquestions.SecretQuestionsRepository;
import com.taldezo.iam.common.domain.service.exception.FeatureDisabledException;
import com.taldezo.iam.common.domain.service.secretquestions.SecretQuestionsService;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;

/**
 * Admin-side operations on a user's secret questions. Every change and every failed change is
 * written to the signing logger.
 */
public class SecretQuestionsAdminService {

  private final SecretQuestionsService commonService;

  private final UserStore userStore;

  private final SecretQuestionsRepository secretQuestionsRepository;

  private final SecretQuestionsSettings settings;

  private final SigningLogger signingLogger;

  /**
   * Constructor.
   *
   * @param commonService
   *          common service
   * @param userStore
   *          the user store
   * @param repository
   *          repository
   * @param settings
   *          settings
   * @param logger
   *          admin logger
   */
  @Inject
  public SecretQuestionsAdminService(
    SecretQuestionsService commonService,
    UserStore userStore,
    SecretQuestionsRepository repository,
    SecretQuestionsSettings settings,
    SigningLogger logger
  ) {
    this.commonService = commonService;
    this.secretQuestionsRepository = repository;
    this.userStore = userStore;
    this.settings = settings;
    this.signingLogger = logger;
  }

  /**
   * Used by the builder. It creates its own SecretQuestionsService from the same store, settings,
   * repository and logger, so both paths see the same data.
   */
  public SecretQuestionsAdminService(
    SecretQuestionsSettings secretQuestionsSettings,
    UserStore userStore,
    SecretQuestionsRepository secretQuestionsRepository,
    SigningLogger logger
  ) {
    this.commonService =
      SecretQuestionsService
        .builder()
        .userStore(userStore)
        .secretQuestionsSettings(secretQuestionsSettings)
        .secretQuestionsRepository(secretQuestionsRepository)
        .signingLogger(logger)
        .build();
    this.settings = secretQuestionsSettings;
    this.secretQuestionsRepository = secretQuestionsRepository;
    this.userStore = userStore;
    this.signingLogger = logger;
  }

  /**
   * @see SecretQuestionsService#isSecretQuestionsEnabled(String)
   */
  public boolean isSecretQuestionsEnabled(String userId) {
    return commonService.isSecretQuestionsEnabled(userId);
  }

  /**
   * Indicates whether the admin can check an SQP answer for a user.
   *
   * @return whether the admin can check an SQP answer for a user
   */
  public boolean isCheckAnswerForAdminEnabled() {
    // Reads the configuration only and does not depend on the user.
    return settings.isAllowAdminAnswerCheck();
  }

  /**
   * Enables the secret questions feature for the given user.
   *
   * @param userId
   *          the userId for which the SQP is to be enabled
   */
  public void enableSecretQuestions(String userId) {
    Preconditions.checkNotNull(userId);
    // Only the flag changes; stored answers are not touched.
    PersistentUser user = userStore.getByIdentity(userId);
    user.setSecretQuestionsEnabled(true);
    userStore.update(user);
    signingLogger.log(
      "enabling secret questions feature for user \"%s\"",
      userId
    );
  }

  /**
   * Disables the secret questions feature for the given user.
   *
   * @param userId
   *          the userId for which the SQP is to be disabled
   */
  public void disableSecretQuestions(String userId) {
    Preconditions.checkNotNull(userId);
    // Only the flag is cleared; stored answers stay in the repository and can be used again after
    // re-enabling.
    PersistentUser user = userStore.getByIdentity(userId);
    user.setSecretQuestionsEnabled(false);
    userStore.update(user);
    signingLogger.log(
      "disabling secret questions feature for user \"%s\"",
      userId
    );
  }

  /**
   * Get a list of questions that the given user has answered.
   *
   * @param userId
   *          the user id for which the questions are answered
   * @return list of question that the user has answered
   */
  public List<SecretQuestion> getAnsweredQuestions(String userId) {
    // Unlike deleteAnswer and unblockAnswer, this does not require the feature to be enabled for
    // the user. Questions marked as removed are left out.
    return secretQuestionsRepository
      .query()
      .forUser(userId)
      .withoutRemovedQuestions()
      .getResults();
  }

  /**
   * @see SecretQuestionsService#getNumberOfMissingAnswers(String)
   */
  public int getNumberOfMissingAnswers(String userId) {
    return commonService.getNumberOfMissingAnswers(userId);
  }

  /**
   * Deletes a secret question's answer.
   *
   * @param userId
   *          the user
   * @param questionResourceKey
   *          the question whose answer should be deleted
   * @return {@code true} if the answer was deleted
   * @throws FeatureDisabledException
   *           if the feature is disabled for the user
   */
  public boolean deleteAnswer(String userId, String questionResourceKey) {
    Preconditions.checkNotNull(userId);
    Preconditions.checkNotNull(questionResourceKey);
    // Refused with FeatureDisabledException when the feature is off for the user. The check runs
    // before the repository is touched.
    checkSecretQuestionsEnabled(userId);
    return deleteAnswerInternal(userId, questionResourceKey);
  }

  /**
   * @see SecretQuestionsService#verifyAnswer(SecretQuestionAnswer)
   */
  public boolean verifyAnswer(SecretQuestionAnswer answer) {
    return commonService.verifyAnswer(answer);
  }

  /**
   * Removes that a token has been blocked for an answer and resets the failed attempts counter.
   *
   * @param userId
   *          user
   * @param questionResourceKey
   *          the question where the block should be removed
   * @return {@code true} if the block has removed
   */
  public boolean unblockAnswer(String userId, String questionResourceKey) {
    Preconditions.checkNotNull(userId);
    Preconditions.checkNotNull(questionResourceKey);
    checkSecretQuestionsEnabled(userId);
    // Finds the single answer stored under this key. Failed attempts and the block are both
    // cleared before the update.
    Optional<SecretQuestion> secretQuestionOptional = secretQuestionsRepository
      .query()
      .forUser(userId)
      .withQuestionResourceKey(questionResourceKey)
      .getResult();
    if (secretQuestionOptional.isPresent()) {
      SecretQuestion secretQuestion = secretQuestionOptional
        .get()
        .withoutFailedAttempts()
        .withoutBlock();
      secretQuestionsRepository.update(userId, secretQuestion);
      signingLogger.log(
        "unblocked Secret Question token for user \"%s\"",
        userId
      );
      return true;
    } else {
      // A missing answer is logged and reported as false instead of throwing.
      signingLogger.log(
        "could not unblock Secret Question token for user \"%s\"",
        userId
      );
      return false;
    }
  }

  private boolean deleteAnswerInternal(
    String userId,
    String questionResourceKey
  ) {
    // The repository's result decides both the log message and the return value.
    if (secretQuestionsRepository.delete(userId, questionResourceKey)) {
      signingLogger.log("deleted Secret Question token for user \"%s\"", userId);
      return true;
    } else {
      signingLogger.log(
        "could not delete Secret Question token for user \"%s\"",
        userId
      );
      return false;
    }
  }

  private void checkSecretQuestionsEnabled(String userId) {
    // Goes through the common service, so both admin operations use the same enablement rule.
    boolean enabled = isSecretQuestionsEnabled(userId);
    FeatureDisabledException.checkTrue(
      enabled,
      userId,
      "Secret Questions are not enabled for user '" + userId + "'"
    );
  }

  /**
   * Builds through the four-argument constructor, so the common service is created internally
   * instead of injected.
   */
  @SuppressFBWarnings(justification = "generated code")
  public static class SecretQuestionsAdminServiceBuilder {

    @SuppressFBWarnings(justification = "generated code")
    private SecretQuestionsSettings secretQuestionsSettings;

    @SuppressFBWarnings(justification = "generated code")
    private UserStore userStore;

    @SuppressFBWarnings(justification = "generated code")
    private SecretQuestionsRepository secretQuestionsRepository;

    @SuppressFBWarnings(justification = "generated code")
    private SigningLogger logger;

    @SuppressFBWarnings(justification = "generated code")
    SecretQuestionsAdminServiceBuilder() {}

    @SuppressFBWarnings(justification = "generated code")
    public SecretQuestionsAdminService.SecretQuestionsAdminServiceBuilder secretQuestionsSettings(
      SecretQuestionsSettings secretQuestionsSettings
    ) {
      this.secretQuestionsSettings = secretQuestionsSettings;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public SecretQuestionsAdminService.SecretQuestionsAdminServiceBuilder userStore(
      UserStore userStore
    ) {
      this.userStore = userStore;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public SecretQuestionsAdminService.SecretQuestionsAdminServiceBuilder secretQuestionsRepository(
      SecretQuestionsRepository secretQuestionsRepository
    ) {
      this.secretQuestionsRepository = secretQuestionsRepository;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public SecretQuestionsAdminService.SecretQuestionsAdminServiceBuilder logger(
      SigningLogger logger
    ) {
      this.logger = logger;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public SecretQuestionsAdminService build() {
      return new SecretQuestionsAdminService(
        secretQuestionsSettings,
        userStore,
        secretQuestionsRepository,
        logger
      );
    }

    @SuppressFBWarnings(justification = "generated code")
    @Override
    public String toString() {
      return (
        "SecretQuestionsAdminService.SecretQuestionsAdminServiceBuilder(secretQuestionsSettings=" +
        this.secretQuestionsSettings +
        ", userStore=" +
        this.userStore +
        ", secretQuestionsRepository=" +
        this.secretQuestionsRepository +
        ", logger=" +
        this.logger +
        ")"
      );
    }
  }

  @SuppressFBWarnings(justification = "generated code")
  public static SecretQuestionsAdminService.SecretQuestionsAdminServiceBuilder builder() {
    return new SecretQuestionsAdminService.SecretQuestionsAdminServiceBuilder();
  }
}
