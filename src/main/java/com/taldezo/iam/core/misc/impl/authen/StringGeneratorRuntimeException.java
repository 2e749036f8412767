/*
 * Unchecked exception thrown when generation gives up after too many policy rejections;
 * checkIfPatternCanAchievePolicy turns it into an InitializeException.
 */
package com.taldezo.iam.core.misc.impl.authen;

/**
 * Thrown when no generated string satisfies the password policy.
 */
@SuppressWarnings("serial")
public class StringGeneratorRuntimeException extends RuntimeException {
    public StringGeneratorRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public StringGeneratorRuntimeException(String message) {
        super(message);
    }

    public StringGeneratorRuntimeException(Throwable cause) {
        super(cause);
    }
}
