/*
 * Record wrapping a single captcha solution string.
 */
package com.taldezo.iam.flow.shared.domain.model.captcha;

public record CaptchaSolution(
    String solution
) {}
