/*
 * Outcome of one transform step: VALUE carries a new value, STOP carries a value and ends
 * transformation, VETO carries none. The value and stop factories reject null through Guava's
 * checkNotNull, so among factory-built results only vetoes lack a value; the public all-args
 * constructor skips this check.
 */
package com.taldezo.iam.common.api.domain.model.location.transform;

import static com.taldezo.iam.common.api.domain.model.location.transform.TransformationResultType.STOP;
import static com.taldezo.iam.common.api.domain.model.location.transform.TransformationResultType.VALUE;
import static com.taldezo.iam.common.api.domain.model.location.transform.TransformationResultType.VETO;

import com.google.common.base.Preconditions;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor
public class TransformationResult<T> {

    TransformationResultType type;
    @Nullable
    T value;

    public static <T> TransformationResult<T> value(final T value) {
        Preconditions.checkNotNull(value);
        return new TransformationResult<>(VALUE, value);
    }

    public static <T> TransformationResult<T> stop(final T value) {
        Preconditions.checkNotNull(value);
        return new TransformationResult<>(STOP, value);
    }

    public static <T> TransformationResult<T> veto() {
        return new TransformationResult<>(VETO, null);
    }

    /**
     * Tests the payload, not the type, so it differs from isValue: a STOP result also returns true
     * here.
     */
    public boolean hasValue() {
        return value != null;
    }

    public boolean isValue() {
        return type == VALUE;
    }

    public boolean isVeto() {
        return type == VETO;
    }

    public boolean stopRequested() {
        return type == STOP;
    }

}
