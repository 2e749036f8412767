/*
 * Holds an authenticator signature counter; every instance is built through signatureCounter or
 * zero, so each one passes the range check.
 */
package com.taldezo.iam.factor.domain.model.fido;

import lombok.Value;

import org.apache.commons.lang3.Validate;

/**
 * Represents the FIDO signature counter (sign count).
 */
@Value
public class FidoSignatureCounter {
    private static final long MINIMUM = 0L;
    /**
     * Largest unsigned 32-bit value (2^32 - 1); the count is held in a long so this whole range
     * fits.
     */
    private static final long MAXIMUM = 4294967295L;
    private final long count;

    private FidoSignatureCounter(long count) {
        Validate.inclusiveBetween(MINIMUM, MAXIMUM, count, "invalid FIDO signature counter value");
        this.count = count;
    }

    public static FidoSignatureCounter signatureCounter(long count) {
        return new FidoSignatureCounter(count);
    }

    public static FidoSignatureCounter zero() {
        return signatureCounter(0L);
    }
}
