package com.taldezo.iam.factor.domain.model.airlock2fa.hardware;

import com.taldezo.iam.factor.domain.model.airlock2fa.otp.Airlock2FAPasscode;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * Contains two consecutive passcodes to permit sync with the management database and a hardware token.
 */
@Builder
@Value
public class Airlock2FAAdminHardwareTokenSynchronizationPasscodes {
    /**
     * Both passcodes are required. Lombok's null check makes build() throw if either one is unset.
     */
    @NonNull
    Airlock2FAPasscode passcode1;
    @NonNull
    Airlock2FAPasscode passcode2;
}
