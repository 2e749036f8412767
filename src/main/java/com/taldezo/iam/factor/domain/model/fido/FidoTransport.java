/*
 * Maps authenticator transport hints between enum constants and their lowercase wire strings.
 */
package com.taldezo.iam.factor.domain.model.fido;

import lombok.Getter;

public enum FidoTransport {
    BLE("ble"),
    NFC("nfc"),
    USB("usb"),
    INTERNAL("internal"),
    HYBRID("hybrid"),
    SMARTCARD("smart-card");

    /**
     * The match is exact and case-sensitive, so "USB" or "smartcard" throws
     * IllegalArgumentException, and a null value throws NullPointerException at equals.
     */
    public static FidoTransport fromString(String value) {
        for (FidoTransport fidoTransport : values()) {
            if (value.equals(fidoTransport.getValue())) {
                return fidoTransport;
            }
        }
        throw new IllegalArgumentException("The value '" + value + "' can not be mapped to a FidoTransportEnum.");
    }

    @Getter
    private final String value;

    FidoTransport(final String value) {
        this.value = value;
    }
}
