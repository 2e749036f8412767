/*
 * An unchecked exception carrying a readable message about an invalid parameter value, so it can
 * be thrown from inside stream lambdas.
 */
package com.taldezo.iam.application.parameters.infrastructure;

public class ParameterValidationException extends RuntimeException {

    ParameterValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    ParameterValidationException(String message) {
        super(message);
    }

}
