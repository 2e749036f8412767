package com.taldezo.iam.login.domain.model.event;

import com.taldezo.iam.flow.domain.model.event.GenericStepResultEvent;

/**
 * Checks a {@link GenericStepResultEvent} against the configured criteria for restricting
 * events to the configured step result type, next action code and error code.
 */
public interface StepResultFilter {

    /**
     * Does the given event match the configured criteria?
     */
    boolean matchesStepResultFilters(GenericStepResultEvent event);
}
