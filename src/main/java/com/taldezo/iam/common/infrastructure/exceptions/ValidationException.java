/*
 * Wraps one or more validator errors in an exception whose message is their string forms joined by
 * comma and space. All three constructors funnel into the list constructor, which rejects a null
 * list and keeps an immutable copy that getErrors returns.
 */
package com.taldezo.iam.common.infrastructure.exceptions;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResultType;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Exception for validation errors.
 */
public class ValidationException extends ViolationException {
    private final List<ValidatorError> errors;

    public ValidationException(List<ValidatorError> errors) {
        // The null check runs inside the super argument because super must come first, so a null
        // list fails with NullPointerException before toMessage streams it.
        super(toMessage(Objects.requireNonNull(errors)));
        // Guava's copyOf rejects null elements and detaches the stored errors from later changes
        // to the caller's list.
        this.errors = ImmutableList.copyOf(errors);
    }

    public ValidationException(ValidatorError... errors) {
        this(Arrays.asList(errors));
    }

    public ValidationException(String field, ValidationResultType type) {
        this(ValidatorError.validatorError(field, type));
    }

    /**
     * Example: two errors whose toString give "a" and "b" produce the message "a, b"; an empty
     * list produces an empty message.
     */
    private static String toMessage(List<ValidatorError> errors) {
        return errors.stream()
                .map(ValidatorError::toString)
                .collect(Collectors.collectingAndThen(Collectors.toList(), l -> Joiner.on(", ").join(l)));
    }

    @SuppressFBWarnings(justification = "generated code")
    public List<ValidatorError> getErrors() {
        return errors;
    }
}
