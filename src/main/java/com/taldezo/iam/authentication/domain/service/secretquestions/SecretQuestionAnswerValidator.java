package com.taldezo.iam.authentication.domain.service.secretquestions;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.common.domain.model.token.secretquestions.SecretQuestionAnswer;

import java.util.List;

/**
 * Validation of one secret question answer against the configured rules and against the user's
 * other answers.
 */
public interface SecretQuestionAnswerValidator {

  /**
   * Check whether the given {@link SecretQuestionAnswer} complies with the {@link GeneralSecretQuestionsSettings settings}.
   */
  ValidationResult validate(SecretQuestionAnswer secretQuestionAnswer);

  /**
   * Checks whether the given {@link SecretQuestionAnswer} complies with the {@link GeneralSecretQuestionsSettings settings}.
   * In addition, validates against the given list of not persisted answers.
   */
  ValidationResult validate(SecretQuestionAnswer secretQuestionAnswer, List<SecretQuestionAnswer> notPersistedAnswers);
}
