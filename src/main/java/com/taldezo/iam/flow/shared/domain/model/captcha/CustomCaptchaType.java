package com.taldezo.iam.flow.shared.domain.model.captcha;

public record CustomCaptchaType(
    String type
) {}
