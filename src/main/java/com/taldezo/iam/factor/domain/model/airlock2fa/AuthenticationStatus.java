/*
 * Lists the statuses an Airlock 2FA authentication can report, each paired with a lower-case
 * snake_case string that the Lombok-generated getValue returns.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@Getter
@RequiredArgsConstructor
public enum AuthenticationStatus {

    ALLOW("allow"),
    DENY("deny"),
    NOTIFICATION_FAILED("notification_failed"),
    READY_TO_RECORD("ready_to_record"),
    SOUNDPROOF_IN_PROGRESS("soundproof_in_progress"),
    SOUNDPROOF_RETRYING("soundproof_retrying"),
    SOUNDPROOF_FAILED("soundproof_failed"),
    RETRY_FALLBACK("retry_fallback"),
    TIMEOUT_RETRY("timeout_retry"),
    DEVICE_UNREACHABLE("device_unreachable"),
    QR_CODE_RETRY("qr_code_retry"),
    INTERRUPTED("interrupted"),
    ABORTED("aborted"),
    INCOMPATIBLE_MOBILE_APP("incompatible_mobile_app"),
    LOCKED_OUT("locked_out"),
    FRAUD("fraud");


    /**
     * Lombok makes this field private and final and sets it through the generated constructor from
     * each constant's argument.
     */
    String value;
}
