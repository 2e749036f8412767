/*
 * Rewrites QR-code URLs made by the backend so that they point at the frontend base URL instead.
 * Both base URLs are set once through the Lombok builder.
 */
package com.taldezo.iam.factor.domain.service.airlock2fa;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeUrl;

import lombok.Builder;

@Builder
public final class Airlock2FAUrlConverterService {
    private final String backEndBaseUrl;
    private final String frontEndBaseUrl;

    /**
     * When the two bases are equal, the input object is returned unchanged and no prefix check is
     * made.
     */
    public Airlock2FAQrCodeUrl convertToFrontEnd(Airlock2FAQrCodeUrl backendUrl) {
        if (backEndBaseUrl.equals(frontEndBaseUrl)) {
            return backendUrl;
        }

        String backendActivationCodeUrl = backendUrl.getUrl().toString();
        // A URL that does not begin with the backend base is rejected with FailureException rather
        // than returned unchanged.
        if (!backendActivationCodeUrl.startsWith(backEndBaseUrl)) {
            throw new FailureException("Cannot replace backend url in activation code url. Backend url not found in activation code url.");
        }

        // Example: backend base B, frontend base F and URL "B/act" give "F/act".
        String frontendActivationCodeUrl = backendActivationCodeUrl.replaceFirst(backEndBaseUrl, frontEndBaseUrl);

        return new Airlock2FAQrCodeUrl(frontendActivationCodeUrl);
    }
}
