package com.taldezo.iam.flow.shared.infrastructure.transfer.response;

import lombok.Data;

/**
 * Same fields as CustomCaptchaChallengeData and HCaptchaChallengeData, kept as a separate class.
 */
@Data
public final class ReCaptchaChallengeData {

    /**
     * Type of the captcha
     */
    private String type;

    /**
     * Public captcha key.
     */
    private String key;

}
