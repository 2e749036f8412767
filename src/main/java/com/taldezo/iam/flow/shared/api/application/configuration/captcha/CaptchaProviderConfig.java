package com.taldezo.iam.flow.shared.api.application.configuration.captcha;

/**
 * Base configuration of a Captcha provider.
 */
public interface CaptchaProviderConfig {
    // marker interface
}
