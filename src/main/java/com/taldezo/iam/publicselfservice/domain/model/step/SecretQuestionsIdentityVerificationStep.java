package com.taldezo.iam.publicselfservice.domain.model.step;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.api.domain.model.secretquestions.SecretQuestionsAnswer;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResultData;

import java.util.List;
import java.util.Map;

/**
 * Step verifying the identity of the user by the answers to secret questions.
 */
public interface SecretQuestionsIdentityVerificationStep extends AuthenticationFlowStep {

	/**
	 * Verifies the answers to the secret questions.
	 *
	 * @param answers - a {@link Map} containing secret question IDs (resource keys) as keys and the given answers as values
	 * @return successful {@link StepResult} if all checks are passed and the verification is successful and
	 * in case some checks fail an unsuccessful result is returned, with an appropriate {@link StepError}.
	 */
	StepResult verifyAnswers(Map<String, SecretQuestionsAnswer> answers);

	/**
	 * Retrieves the ids (resource keys) of the questions whose answers the user must provide to verify its identity.
	 *
	 * @return the question ids
	 */
	StepResult retrieveQuestionKeys();


	/**
	 * The only action of this step: the client must submit answers to the listed question keys.
	 */
	enum SecretQuestionsStepAction implements StepAction {
		SECRET_QUESTIONS_ANSWER_REQUIRED;
	}

	/**
	 * A single error code for any rejected answer, so a rejection does not say which check failed.
	 */
	enum SecretQuestionsStepError implements StepError {
		ANSWER_WRONG
	}

	/**
	 * Carries the question resource keys to the client.
	 */
	record SecretQuestions(List<String> questions) implements StepResultData {
		/**
		 * mapify and demapify both use this key, so the two stay symmetric.
		 */
		private static final String QUESTIONS_KEY = "questions";

		@Override
		public MapifiedValues mapify() {
			return MapifiedValuesBuilder.mapifiedValues().putIfNotEmpty(QUESTIONS_KEY, questions).build();
		}

		public static SecretQuestions demapify(MapifiedValues values) {
			return new SecretQuestions(values.getList(QUESTIONS_KEY));
		}
	}

}
