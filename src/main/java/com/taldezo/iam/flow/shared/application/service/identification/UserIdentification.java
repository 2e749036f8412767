/*
 * Identifies a user inside the flow returned by FlowProvider.getCurrentOrStartNew, running the
 * choice of method on that flow's UserIdentifyingStep. The caller passes a username, a map of user
 * data, or neither. The private helpers check which of the two is null and then identify by name,
 * identify by data, or return a retryable validation failure.
 */
package com.taldezo.iam.flow.shared.application.service.identification;

import com.taldezo.iam.authentication.api.domain.model.step.UserIdentifyingStep;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.util.Collections;
import java.util.Map;

public final class UserIdentification {

    private final FlowProvider flowProvider;

    @Inject
    public UserIdentification(FlowProvider flowProvider) {
        this.flowProvider = flowProvider;
    }

    /**
     * Both arguments are nullable, and the null checks below pick the branch.
     */
    public FlowResult identifyUser(final @Nullable String username, final @Nullable Map<String, String> userData) {
        return flowProvider.getCurrentOrStartNew().execute(
            step -> selectAndExecuteUserIdentification(username, userData, step),
            UserIdentifyingStep.class);
    }

    private static StepResult selectAndExecuteUserIdentification(String username,
                                                                 Map<String, String> userData,
                                                                 UserIdentifyingStep step) {
        // Neither given: the step is asked to identify from an empty map rather than the request
        // being rejected here.
        if (noneProvided(username, userData)) {
            return step.identifyUserByUserData(Collections.emptyMap());
        } else if (bothProvided(username, userData)) {
            return step.stepResultFactory()
                .failRetry(GenericStepError.VALIDATION_FAILED, step.stepAction())
                .build();
        } else {
            return identifyUser(username, userData, step);
        }
    }

    /**
     * Reached only when exactly one argument is non-null, so a null username here means userData
     * is set. An empty but non-null map counts as provided.
     */
    private static StepResult identifyUser(String username, Map<String, String> userData, UserIdentifyingStep step) {
        if (null != username) {
            return step.identifyUser(username);
        } else {
            return step.identifyUserByUserData(userData);
        }
    }

    private static boolean bothProvided(String username, Map<String, String> userData) {
        return null != username && null != userData;
    }

    private static boolean noneProvided(String username, Map<String, String> userData) {
        return null == username && null == userData;
    }

}
