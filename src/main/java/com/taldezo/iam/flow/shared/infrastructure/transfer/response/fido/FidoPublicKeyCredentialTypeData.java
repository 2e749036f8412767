/*
 * Single-constant enum for the credential type, written to JSON as "public-key" through toString.
 * It is the only type PublicKeyCredentialDescriptorData's factories assign.
 */
package com.taldezo.iam.flow.shared.infrastructure.transfer.response.fido;

import com.fasterxml.jackson.annotation.JsonValue;

import jakarta.validation.constraints.NotNull;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum FidoPublicKeyCredentialTypeData {
    PUBLIC_KEY("public-key");

    @NotNull
    private final String type;

    @JsonValue
    @Override
    public String toString() {
        return type;
    }
}
