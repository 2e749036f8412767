/*
 * Validates one secret question answer against the general secret question settings and reports at
 * most one error, tagged with the question's resource key as its field. Checks run in a fixed
 * order and the first failure wins. The answer must be present, its question must be a configured
 * one, and it must not repeat another answer when duplicates are forbidden. Only then is the
 * answer normalized and checked for minimum length, maximum length and the optional pattern.
 * Duplicates are sought among the user's stored questions and among unsaved answers, which are
 * hashed through SecretQuestionHashService.
 */
package com.taldezo.iam.authentication.domain.service.secretquestions;

import static com.taldezo.iam.base.api.domain.model.validation.GenericError.CONFLICT;
import static com.taldezo.iam.base.api.domain.model.validation.GenericError.MAX_LENGTH;
import static com.taldezo.iam.base.api.domain.model.validation.GenericError.MIN_LENGTH;
import static com.taldezo.iam.base.api.domain.model.validation.GenericError.NOT_FOUND;
import static com.taldezo.iam.base.api.domain.model.validation.GenericError.NOT_NULL;
import static com.taldezo.iam.base.api.domain.model.validation.GenericError.REQUIRED;
import static com.taldezo.iam.base.api.domain.model.validation.GenericError.WRONG_FORMAT;
import static com.taldezo.iam.base.api.domain.model.validation.ValidatorError.validatorErrorBuilder;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError.ValidatorErrorBuilder;
import com.taldezo.iam.common.application.configuration.secretquestion.GeneralSecretQuestionsSettings;
import com.taldezo.iam.common.domain.model.token.secretquestions.SecretQuestion;
import com.taldezo.iam.common.domain.model.token.secretquestions.SecretQuestionAnswer;
import com.taldezo.iam.common.domain.model.token.secretquestions.SecretQuestionsRepository;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Builder;

public final class SecretQuestionAnswerValidatorImpl implements SecretQuestionAnswerValidator {

  private final GeneralSecretQuestionsSettings settings;

  private final SecretQuestionHashService hashService;

  private final SecretQuestionsRepository repository;

  @Inject
  @Builder
  private SecretQuestionAnswerValidatorImpl(
      GeneralSecretQuestionsSettings settings,
      SecretQuestionHashService hashService,
      SecretQuestionsRepository repository
  ) {
    this.settings = settings;
    this.hashService = hashService;
    this.repository = repository;
  }
  
  @Override
  public ValidationResult validate(SecretQuestionAnswer secretQuestionAnswer) {
    return validate(secretQuestionAnswer, Collections.emptyList());
  }

  @Override
  public ValidationResult validate(SecretQuestionAnswer secretQuestionAnswer, List<SecretQuestionAnswer> notPersistedAnswers) {
    // Optional.or evaluates each supplier lazily, so later checks run only if earlier ones found
    // nothing. The presence check must come first because the later steps read the answer.
    Optional<ValidatorErrorBuilder> errorBuilder = checkAnswerPresent(secretQuestionAnswer)
        .or(() -> checkQuestionKnown(secretQuestionAnswer))
        .or(() -> checkDuplicateAnswer(secretQuestionAnswer, notPersistedAnswers));

    if (errorBuilder.isEmpty()) {
      // Normalization runs only after the first three checks pass, so it never sees a null answer.
      // Length and pattern checks apply to the normalized form, not the raw input.
      String normalizedAnswer = settings.getNormalization().normalize(secretQuestionAnswer.getAnswer());
      errorBuilder = errorBuilder.or(() -> checkMinLength(normalizedAnswer))
          .or(() -> checkMaxLength(normalizedAnswer))
          .or(() -> checkRegex(normalizedAnswer));
    }

    // The single error builder gets the question resource key as its field; with no error the
    // result is valid.
    return errorBuilder.map(builder -> builder.field(secretQuestionAnswer.getQuestionResourceKey()).build())
        .map(ValidationResult::invalid)
        .orElse(ValidationResult.valid());
  }

  private Optional<ValidatorErrorBuilder> checkAnswerPresent(SecretQuestionAnswer answer) {
    // A null answer gives NOT_NULL, while a non-null answer that isSet rejects gives REQUIRED.
    if (answer.getAnswer() == null) {
      return Optional.of(validatorErrorBuilder(NOT_NULL));
    }
    if (!answer.isSet()) {
      return Optional.of(validatorErrorBuilder(REQUIRED));
    }
    return Optional.empty();
  }

  private Optional<ValidatorErrorBuilder> checkQuestionKnown(SecretQuestionAnswer answer) {
    if (!settings.getQuestionResourceKeys().contains(answer.getQuestionResourceKey())) {
      return Optional.of(validatorErrorBuilder(NOT_FOUND));
    }
    return Optional.empty();
  }

  private Optional<ValidatorErrorBuilder> checkDuplicateAnswer(SecretQuestionAnswer answer, List<SecretQuestionAnswer> notPersistedAnswers) {
    if (isForbiddenDuplicate(answer, notPersistedAnswers)) {
      return Optional.of(validatorErrorBuilder(CONFLICT));
    }
    return Optional.empty();
  }

  private Optional<ValidatorErrorBuilder> checkMinLength(String normalizedAnswer) {
    // Example: with a minimum of 3 and a normalized answer "ab", the error carries minLength 3 and
    // actualLength 2.
    if (normalizedAnswer.length() < settings.getMinLength()) {
      return Optional.of(validatorErrorBuilder(MIN_LENGTH)
          .parameter("minLength", settings.getMinLength())
          .parameter("actualLength", normalizedAnswer.length()));
    }
    return Optional.empty();
  }

  private Optional<ValidatorErrorBuilder> checkMaxLength(String normalizedAnswer) {
    if (normalizedAnswer.length() > settings.getMaxLength()) {
      return Optional.of(validatorErrorBuilder(MAX_LENGTH)
          .parameter("maxLength", settings.getMaxLength())
          .parameter("actualLength", normalizedAnswer.length()));
    }
    return Optional.empty();
  }

  private Optional<ValidatorErrorBuilder> checkRegex(String normalizedAnswer) {
    Optional<Pattern> pattern = settings.getAnswerRegexPattern();
    // With no configured pattern, every answer passes this check. With a pattern, matches()
    // requires the whole normalized answer to match, not just part of it.
    if (pattern.isPresent() && !pattern.get().matcher(normalizedAnswer).matches()) {
      return Optional.of(validatorErrorBuilder(WRONG_FORMAT));
    }
    return Optional.empty();
  }

  private boolean isForbiddenDuplicate(SecretQuestionAnswer answer, List<SecretQuestionAnswer> notPersistedAnswers) {
    // When duplicates are allowed, the repository is not queried at all.
    if (!settings.areDuplicateAnswersForbidden()) {
      return false;
    }
    // The user's stored questions and the unsaved answers, converted to hashed questions, form one
    // list. Entries for the same question key are dropped, so an answer is never compared with its
    // own question's stored or pending answer.
    List<SecretQuestion> existingSecretQuestions = Stream.concat(
            repository.query().forUser(answer.getUserId()).getResults().stream(),
            notPersistedAnswers.stream().map(hashService::convertToSecretQuestion))
        .filter(secretQuestion -> !secretQuestion.getQuestionResourceKey().equals(answer.getQuestionResourceKey()))
        .collect(Collectors.toList());
    for (SecretQuestion existingSecretQuestion : existingSecretQuestions) {
      // Each remaining question compares the raw answer through isEqualAnswer, using the Latin-1
      // flag and hash plugin from the settings; the first match counts as a conflict.
      if (existingSecretQuestion.isEqualAnswer(answer.getAnswer(), settings.isCheckUsingLatin1Encoding(), settings.getHashFunctionPlugin())) {
        return true;
      }
    }
    return false;
  }
}
