package com.taldezo.iam.flow.infrastructure.step;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;

import java.util.Optional;

public final class StepSessionModuleHelper {

    private StepSessionModuleHelper() {}
    /**
     * Retrieves the latest step from the given flowSession and ensures that it is of the given type.
     *
     * @param flowSession    flow session
     * @param expectedType class of the expected type
     * @return step session
     * @param <T> StepSession type
     */
    public static <T extends StepSession> T retrieveStepSession(FlowSession flowSession, Class<T> expectedType) {
        Optional<StepSession> currentStepSession = flowSession.getCurrentStepSession();

        // A missing step session and one of the wrong type fail alike with ViolationException.
        // Subclasses of expectedType pass the check.
        ViolationException.checkTrue(currentStepSession.isPresent() &&
                expectedType.isAssignableFrom(currentStepSession.get().getClass()), "Flow session does " +
                "not contain step session of type " + expectedType.getSimpleName());

        // The unchecked cast holds because the check above verified the type.
        return (T)currentStepSession.get();
    }
    /**
     * Retrieves the latest step, if any, from the given flowSession and ensures that it is of the given type.
     *
     * @param flowSession    flow session
     * @param expectedType class of the expected type
     * @return optional step session
     * @param <T> StepSession type
     */
    public static <T extends StepSession> Optional<T> tryRetrieveStepSession(FlowSession flowSession,
            Class<T> expectedType) {
        Optional<StepSession> currentStepSession = flowSession.getCurrentStepSession();
        // Unlike retrieveStepSession, an absent step session is allowed and yields an empty
        // Optional. Only a present one of the wrong type throws.
        currentStepSession.ifPresent(s ->
                ViolationException.checkTrue(expectedType.isAssignableFrom(currentStepSession.get().getClass()),
                "Flow session does not contain step " +
                "session of expected type " + expectedType.getSimpleName() )
        );
        // The same Optional is returned as is, its content already checked against expectedType.
        return (Optional<T>)currentStepSession;
    }

}
