package com.taldezo.iam.login.rest.infrastructure.transfer;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Transfer type for secret questions.
 */
@JsonTypeName(SecretQuestionData.SECRET_QUESTION_TYPE)
public class SecretQuestionData {

  /**
   * Registered type name.
   */
  public static final String SECRET_QUESTION_TYPE = "secret-question";
}
