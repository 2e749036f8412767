package com.taldezo.iam.flow.shared.api.domain.model.captcha;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;

/**
 * Represents a concrete implementation of a Captcha provider.
 *
 */
public interface CaptchaProvider {

    /**
     * Validates the user provided answer.
     *
     * @param providedAnswer the user provided answer.
     * @return the validation result.
     */
    ValidationResult validateAnswer(String providedAnswer);

    /**
     * Creates the challenge to be shown to the user.
     *
     * @return the created challenge.
     */
    CaptchaChallenge getChallenge();
}
