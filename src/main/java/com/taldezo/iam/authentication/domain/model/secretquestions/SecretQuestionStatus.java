package com.taldezo.iam.authentication.domain.model.secretquestions;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * The status of an individual secret question.
 */
@Value
@Builder
public class SecretQuestionStatus {

	/**
	 * Lombok rejects a null id in the constructor and builder with a NullPointerException.
	 */
	@NonNull
	String id;

	boolean answerProvisioned;
}
