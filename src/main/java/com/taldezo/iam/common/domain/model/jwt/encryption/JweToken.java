/*
 * Immutable holder of an encrypted JWT string, built only through of. Lombok's NonNull on both the
 * parameter and the field rejects null with a NullPointerException.
 */
package com.taldezo.iam.common.domain.model.jwt.encryption;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

/**
 * Represents an encrypted JWT.
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE, onConstructor = @__(@SuppressFBWarnings(justification = "generated code")))
public class JweToken {

    @NonNull
    String jwe;

    public static JweToken of(@NonNull String jwe) {
        return new JweToken(jwe);
    }

}
