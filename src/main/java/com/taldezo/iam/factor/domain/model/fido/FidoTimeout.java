/*
 * Wraps a Duration as a timeout, rejecting negative durations while allowing zero; Lombok's null
 * check rejects a null duration.
 */
package com.taldezo.iam.factor.domain.model.fido;

import java.time.Duration;

import lombok.NonNull;
import lombok.Value;

import org.apache.commons.lang3.Validate;

@Value
public class FidoTimeout {
    @NonNull Duration duration;

    private FidoTimeout(@NonNull Duration value) {
        Validate.isTrue(!value.isNegative(), "timeout must be non-negative");
        duration = value;
    }

    public static FidoTimeout timeout(Duration duration) {
        return new FidoTimeout(duration);
    }

    public long toMillis() {
        return duration.toMillis();
    }
}
