package com.taldezo.iam.common.api.domain.model.secretquestions;

import lombok.Value;

/**
 * Immutable; two answers are equal when their answer strings are equal.
 */
@Value
public class SecretQuestionsAnswer {

    /**
     * The secret question's answer the user entered.
     */
    private final String answer;

}
