/*
 * Base for captcha providers built on a site key and a secret key. The site key reaches challenges
 * through getKey, while the secret key and the answer go to the validation service.
 */
package com.taldezo.iam.flow.shared.domain.model.captcha;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.flow.shared.api.domain.model.captcha.CaptchaProvider;
import com.taldezo.iam.flow.shared.domain.service.captcha.CaptchaValidationService;

import jakarta.inject.Provider;

public abstract class ReCaptchaBasedProvider implements CaptchaProvider {

    private final Provider<CaptchaCredentials> credentials;
    private final Provider<CaptchaValidationService> validator;

    public ReCaptchaBasedProvider(Provider<CaptchaCredentials> credentials, Provider<CaptchaValidationService> validator) {
        this.credentials = credentials;
        this.validator = validator;
    }

    /**
     * Both providers are resolved on every call, so the secret used is whatever the credentials
     * provider supplies at validation time.
     */
    @Override
    public ValidationResult validateAnswer(String answer) {
        return validator.get().validateToken(credentials.get().getSecretKey(), answer);
    }

    protected String getKey() {
        return credentials.get().getSiteKey();
    }
}
