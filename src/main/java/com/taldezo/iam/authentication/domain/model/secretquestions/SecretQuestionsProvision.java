package com.taldezo.iam.authentication.domain.model.secretquestions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;
import lombok.Singular;
import lombok.Value;

/**
 * Holds a set of given secret question answers to be provisioned to the user.
 */
@Value
@Builder
@AllArgsConstructor
public class SecretQuestionsProvision {

	@NonNull
	@Singular
	@SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
	List<SecretQuestionProvision> provisionedQuestions;

}
