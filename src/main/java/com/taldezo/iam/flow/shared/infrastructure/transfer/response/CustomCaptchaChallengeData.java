package com.taldezo.iam.flow.shared.infrastructure.transfer.response;

import lombok.Data;

/**
 * Same fields as HCaptchaChallengeData and ReCaptchaChallengeData, kept as a separate class.
 */
@Data
public final class CustomCaptchaChallengeData {

    /**
     * Type of the captcha
     */
    private String type;

    /**
     * Public captcha key.
     */
    private String key;

}
