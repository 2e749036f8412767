/*
 * Turns an unsaved answer into a SecretQuestion that carries the configured normalization and an
 * answer hash computed with the configured hash plugin. The validator can then compare it with
 * stored questions through isEqualAnswer.
 */
package com.taldezo.iam.authentication.domain.service.secretquestions;

import com.taldezo.iam.common.application.configuration.secretquestion.GeneralSecretQuestionsSettings;
import com.taldezo.iam.common.domain.model.token.secretquestions.SecretQuestion;
import com.taldezo.iam.common.domain.model.token.secretquestions.SecretQuestionAnswer;

import jakarta.inject.Inject;

public class SecretQuestionHashService {

  private final GeneralSecretQuestionsSettings settings;

  @Inject
  public SecretQuestionHashService(GeneralSecretQuestionsSettings settings) {
    this.settings = settings;
  }

  public SecretQuestion convertToSecretQuestion(SecretQuestionAnswer answer) {
    return answer.toSecretQuestion()
        .normalization(settings.getNormalization())
        .build()
        .updateAnswerHash(answer, settings.getHashFunctionPlugin());
  }
}
