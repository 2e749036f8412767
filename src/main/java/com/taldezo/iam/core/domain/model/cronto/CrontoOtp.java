package com.taldezo.iam.core.domain.model.cronto;

import com.google.common.base.CharMatcher;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * Class holding the OTP as delivered by cronto.
 */
@EqualsAndHashCode
@ToString
public final class CrontoOtp {

    @Getter
    private final String otp;

    /**
     * Creates an otp representation from an input otp, with all whitespace removed.
     *
     * @param otp the otp
     */
    public CrontoOtp(String otp) {
        // Whitespace is stripped before storing, so "123 456" and "123456" give equal objects
        // under the generated equals and hashCode.
        this.otp = CharMatcher.whitespace().removeFrom(otp);
    }

    /**
     * Whether the one-time password is blank.
     *
     * @return true if the OTP is blank.
     */
    public boolean isBlank() {
        // Input made up only of whitespace is stored as empty and counts as blank.
        return StringUtils.isBlank(otp);
    }
}
