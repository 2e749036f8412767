/*
 * Value type for an account display name, created only through a factory that formats the input
 * first.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
public final class Airlock2FAAccountDisplayName extends Airlock2FADisplayName {

    private Airlock2FAAccountDisplayName(String displayName) {
        super(displayName);
    }

    public static Airlock2FAAccountDisplayName airlock2FAAccountDisplayName(String providedDisplayName) {
        return new Airlock2FAAccountDisplayName(formatDisplayName(providedDisplayName));
    }
}
