package com.taldezo.iam.flow.shared.api.domain.model.captcha;

/**
 * The actual challenge to be sent to the user when a CAPTCHA provider is needed.
 */
public interface CaptchaChallenge {
    /**
     * Kind of the challenge. Each implementation supplies its own value.
     */
    String type();
}
