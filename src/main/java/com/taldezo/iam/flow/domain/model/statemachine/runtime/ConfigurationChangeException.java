/*
 * Exception type for a flow configuration change: a FailureException subtype that
 * FlowExceptionHandler handles by destroying the current multi-flow.
 */
package com.taldezo.iam.flow.domain.model.statemachine.runtime;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;

public class ConfigurationChangeException extends FailureException {

    public ConfigurationChangeException(String message) {
        super(message);
    }

    public ConfigurationChangeException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
