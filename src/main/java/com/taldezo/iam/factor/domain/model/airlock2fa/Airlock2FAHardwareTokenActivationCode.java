/*
 * Wraps the activation code string of a hardware token as an immutable value compared by content.
 * The private constructor leaves the static factory as the only way to build one, and Lombok's
 * @NonNull makes it throw NullPointerException on a null code.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Value;

import static lombok.AccessLevel.PRIVATE;

/**
 * The code with which an Airlock 2FA hardware token is activated, as printed on its shipment letter.
 */
@Value
@RequiredArgsConstructor(access = PRIVATE)
public class Airlock2FAHardwareTokenActivationCode {
    @NonNull
    String code;

    public static Airlock2FAHardwareTokenActivationCode airlock2FAHardwareTokenActivationCode(String code) {
        return new Airlock2FAHardwareTokenActivationCode(code);
    }
}
