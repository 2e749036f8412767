/*
 * Record holding one flag that says whether a step enforces a captcha.
 */
package com.taldezo.iam.flow.shared.domain.model.captcha;

public record CaptchaEnforcement (
    boolean enforceCaptchaForStep) {}
