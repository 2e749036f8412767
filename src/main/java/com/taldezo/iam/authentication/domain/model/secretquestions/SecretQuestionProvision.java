package com.taldezo.iam.authentication.domain.model.secretquestions;

import lombok.NonNull;
import lombok.Value;

/**
 * An answer to a specific secret question.
 */
@Value
public class SecretQuestionProvision {

	@NonNull
	String id;

	/**
	 * Unlike id, answer has no null check and may be null.
	 */
	String answer;
}
