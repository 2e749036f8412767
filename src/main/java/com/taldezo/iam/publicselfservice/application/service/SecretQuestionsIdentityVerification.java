/*
 * Drives the secret-questions identity verification step of the current flow, starting a new flow
 * when none is active. One call fetches the question keys to show and the other submits the
 * answers. Both go through the same step class and return the flow's result.
 */
package com.taldezo.iam.publicselfservice.application.service;

import com.taldezo.iam.common.api.domain.model.secretquestions.SecretQuestionsAnswer;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;
import com.taldezo.iam.publicselfservice.domain.model.step.SecretQuestionsIdentityVerificationStep;

import jakarta.inject.Inject;

import java.util.Map;

public final class SecretQuestionsIdentityVerification {

    private final FlowProvider flow;

    @Inject
    public SecretQuestionsIdentityVerification(FlowProvider flow) {
        this.flow = flow;
    }

    /**
     * The answers map is handed to the step unchanged. Its keys are expected to match the question
     * keys from retrieveQuestions.
     */
    public FlowResult verifyQuestions(Map<String, SecretQuestionsAnswer> answers) {
        return flow.getCurrentOrStartNew().execute(step -> step.verifyAnswers(answers),
                SecretQuestionsIdentityVerificationStep.class);
    }

    public FlowResult retrieveQuestions() {
        // Takes no input and uses a method reference, because retrieveQuestionKeys needs nothing
        // besides the step itself.
        return flow.getCurrentOrStartNew()
                .execute(SecretQuestionsIdentityVerificationStep::retrieveQuestionKeys,
                        SecretQuestionsIdentityVerificationStep.class);
    }
}
