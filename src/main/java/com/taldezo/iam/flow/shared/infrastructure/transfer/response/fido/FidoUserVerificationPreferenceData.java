/*
 * Enumerates the levels of user verification requirement. Jackson writes each constant as the
 * lowercase string from the @JsonValue getter, not as the constant name.
 */
package com.taldezo.iam.flow.shared.infrastructure.transfer.response.fido;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum FidoUserVerificationPreferenceData {
    REQUIRED("required"),
    PREFERRED("preferred"),
    DISCOURAGED("discouraged");

    private final String value;

    @JsonValue
    public String getValue() {
        return value;
    }
}
