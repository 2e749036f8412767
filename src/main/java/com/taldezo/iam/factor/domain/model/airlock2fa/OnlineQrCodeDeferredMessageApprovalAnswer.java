/*
 * Record holding the deferred online QR code answer: session id, QR image, mobile auth URI and
 * universal link.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeImage;

public record OnlineQrCodeDeferredMessageApprovalAnswer(Airlock2FASessionId sessionId, Airlock2FAQrCodeImage qrCodeImage,
                                                        Airlock2FAMobileAuthUri mobileAuthUri,
                                                        Airlock2FAMobileAuthUniversalLink mobileAuthUniversalLink)
        implements DeferredAuthenticationAnswer {

    /**
     * The interface requires getSessionId(), which the record's generated sessionId() accessor
     * does not satisfy.
     */
    @Override
    public Airlock2FASessionId getSessionId() {
        return sessionId;
    }
}
