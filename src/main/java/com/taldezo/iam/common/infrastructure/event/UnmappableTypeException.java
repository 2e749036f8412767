/*
 * Failure raised when no mapper exists for a type; the message carries only the class's simple
 * name.
 */
package com.taldezo.iam.common.infrastructure.event;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;

public class UnmappableTypeException extends FailureException {

    public UnmappableTypeException(Class<?> sourceType) {
        super("No mapper could be found for class " + sourceType.getSimpleName());
    }
}
