/*
 * Holds the single JSON:API type string for the resource object, which toString returns in place
 * of the constant name, e.g. "authentication.airlock-2fa.activation.challenge" rather than TYPE.
 */
package com.taldezo.iam.authentication.infrastructure.generated.transfer.response;

public enum AuthenticationAirlock2FAActivationChallengeDataTypeEnum {
    TYPE("authentication.airlock-2fa.activation.challenge");

    private final String type;

    AuthenticationAirlock2FAActivationChallengeDataTypeEnum(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
