/*
 * Immutable settings for the SMS verification step, generated by Lombok @Value: attempt limit, OTP
 * validity, case sensitivity and auth method. The Duration and the method are rejected when null.
 */
package com.taldezo.iam.publicselfservice.domain.model.step;

import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.Duration;

import lombok.NonNull;
import lombok.Value;

@Value
@SuppressFBWarnings(justification = "generated code")
public class SmsIdentityVerificationStepSettings {

    int maxFailedAttempts;
    @NonNull Duration otpValidity;
    boolean otpCaseSensitive;
    @NonNull AuthenticationMethod authMethodId;
}
