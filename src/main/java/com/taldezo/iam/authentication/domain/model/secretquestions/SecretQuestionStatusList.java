/*
 * Carries the count of unanswered secret questions and one status per question, and converts both
 * to and from the generic mapified value form. mapify writes each status as a nested map through
 * the private helper, and demapify reverses this by reading the same keys. Both directions share
 * the key constants, so renaming a key breaks reading of values written earlier.
 */
package com.taldezo.iam.authentication.domain.model.secretquestions;

import static com.taldezo.iam.base.domain.model.mapification.MapificationUtils.mapifyCollection;
import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.flow.api.domain.model.step.StepResultDataCollection;

import java.util.Collection;
import java.util.List;

import lombok.Builder;
import lombok.NonNull;
import lombok.Singular;
import lombok.Value;

/**
 * Container for the secret question status, published to the user.
 */
@Value
@Builder
public class SecretQuestionStatusList implements StepResultDataCollection<SecretQuestionStatus>, Mapifiable {
	/**
	 * These keys are the contract between mapify and demapify.
	 */
	private static final String MISSING_ANSWERS_KEY = "missingAnswers";
	private static final String SECRET_QUESTIONS_KEY = "secretQuestions";

	int missingAnswers;

	@NonNull
	@Singular
	List<SecretQuestionStatus> secretQuestions;

	@Override
	public Collection<SecretQuestionStatus> getElements() {
		// Returns the held list itself as the step result's elements.
		return secretQuestions;
	}

	@Override
	public MapifiedValues mapify() {
		// missingAnswers is always written, while the question list is written only when it is not
		// empty.
		return mapifiedValues()
			.put(MISSING_ANSWERS_KEY, missingAnswers)
			.putIfNotEmpty(SECRET_QUESTIONS_KEY, mapifyCollection(secretQuestions, SecretQuestionStatusMapificationUtil::mapify))
			.build();
	}

	public static SecretQuestionStatusList demapify(MapifiedValues values) {
		// Arguments are positional and must follow the field order of missingAnswers and then
		// secretQuestions.
		return new SecretQuestionStatusList(values.get(MISSING_ANSWERS_KEY),
			values.demapifyList(SECRET_QUESTIONS_KEY, SecretQuestionStatusMapificationUtil::demapify));
	}

	private static class SecretQuestionStatusMapificationUtil {
		private static final String ID_KEY = "id";
		private static final String ANSWER_PROVISIONED_KEY = "answerProvisioned";

		public static MapifiedValues mapify(SecretQuestionStatus status) {
			return mapifiedValues()
				.put(ID_KEY, status.getId())
				.put(ANSWER_PROVISIONED_KEY, status.isAnswerProvisioned())
				.build();
		}

		public static SecretQuestionStatus demapify(MapifiedValues values) {
			// The constructor order is id, then answerProvisioned, matching the keys written by
			// mapify above.
			return new SecretQuestionStatus(values.get(ID_KEY), values.get(ANSWER_PROVISIONED_KEY));
		}
	}
}
