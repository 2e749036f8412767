/*
 * Maps the transport names a credential may use to enum constants. Each constant is written to
 * JSON as its lowercase string through toString, and fromString turns that string back into the
 * constant.
 */
package com.taldezo.iam.flow.shared.infrastructure.transfer.response.fido;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum FidoCredentialAllowedTransportData {
    BLE("ble"),
    NFC("nfc"),
    USB("usb"),
    INTERNAL("internal"),
    HYBRID("hybrid"),
    SMARTCARD("smart-card");

    @JsonValue
    @Override
    public String toString() {
        return value;
    }

    public static FidoCredentialAllowedTransportData fromString(String value) {
        for (FidoCredentialAllowedTransportData fidoTransport : FidoCredentialAllowedTransportData.values()) {
            // Matching is exact and case-sensitive, so "USB" or "smartcard" reaches the exception,
            // and a null argument throws NullPointerException.
            if (value.equals(fidoTransport.getValue())) {
                return fidoTransport;
            }
        }
        throw new IllegalArgumentException("The value '" + value + "' can not be mapped to a FidoCredentialAllowedTransportData.");
    }

    @Getter
    private final String value;
}
