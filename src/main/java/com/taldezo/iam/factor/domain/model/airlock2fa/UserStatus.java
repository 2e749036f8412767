/*
 * Lists the user states, each paired with a lowercase string returned by getValue(); LOCKED maps
 * to "locked_out", not "locked".
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public enum UserStatus {
    ENABLED("enabled"),
    DISABLED("disabled"),
    LOCKED("locked_out");

    private final String value;

    @SuppressFBWarnings(justification = "generated code")
    UserStatus(final String value) {
        this.value = value;
    }

    @SuppressFBWarnings(justification = "generated code")
    public String getValue() {
        return value;
    }
}
