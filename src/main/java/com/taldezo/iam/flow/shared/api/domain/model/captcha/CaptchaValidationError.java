package com.taldezo.iam.flow.shared.api.domain.model.captcha;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResultType;

/**
 * Validation errors which can occur during evaluation of a provided answer to a Captcha challenge.
 *
 */
public enum CaptchaValidationError implements ValidationResultType {
    /**
     * The id is a separate key and differs from the constant name.
     */
    SOLUTION_INVALID("CAPTCHA_SOLUTION_INVALID");

    private final String id;

    CaptchaValidationError(String id) {
        this.id = id;
    }

    /**
     * Callers matching on the string need this id, not name().
     */
    public String getId() {
        return id;
    }
}
