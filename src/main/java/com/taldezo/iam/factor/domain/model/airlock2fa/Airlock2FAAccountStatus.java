/*
 * Lists the states an Airlock 2FA account can be in.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

public enum Airlock2FAAccountStatus {
    ENABLED,
    ENABLED_WITH_BYPASS,
    LOCKED,
    DISABLED,
    PERMANENTLY_DISABLED,
}
