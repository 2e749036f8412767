package com.taldezo.iam.flow.shared.domain.model.step.email;

import java.time.Duration;

/**
 * Immutable settings for email OTP authentication: template format, case handling, OTP validity,
 * and retry and resend limits.
 */
public record EmailOtpAuthenticationStepSettings(boolean messageTemplateIsHtml, boolean ignoreCase, Duration otpValidity,
        int maxRetries, int maxResends) {

}
