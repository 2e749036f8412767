/*
 * Defines the variants of an authentication answer that cannot be decided at once and must be
 * completed later through a session. Each variant holds the session id of that pending
 * authentication plus what the client needs to continue it: a QR code URL, a mobile authentication
 * URI, a URI with a universal link and image, an optional challenge, or an image alone. Callers
 * can read getSessionId without knowing which variant they hold. @Value makes each variant
 * immutable with private final fields and value-based equals and hashCode.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeImage;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeUrl;

import lombok.Value;

import java.util.Optional;

public interface DeferredAuthenticationAnswer {
    Airlock2FASessionId getSessionId();

    @Value
    class OfflineQrCodeDeferredAuthenticationAnswer implements DeferredAuthenticationAnswer {
        Airlock2FASessionId sessionId;
        Airlock2FAQrCodeUrl qrCodeUrl;

        public OfflineQrCodeDeferredAuthenticationAnswer(Airlock2FASessionId sessionId, Airlock2FAQrCodeUrl qrCodeUrl) {
            this.sessionId = sessionId;
            this.qrCodeUrl = qrCodeUrl;
        }
    }

    @Value
    class MobileOnlyDeferredAuthenticationAnswer implements DeferredAuthenticationAnswer {
        Airlock2FASessionId sessionId;
        Airlock2FAMobileAuthUri mobileOnlyAuthUri;

        public MobileOnlyDeferredAuthenticationAnswer(Airlock2FASessionId sessionId, Airlock2FAMobileAuthUri mobileOnlyAuthUri) {
            this.sessionId = sessionId;
            this.mobileOnlyAuthUri = mobileOnlyAuthUri;
        }
    }

    @Value
    class OnlineQrCodeDeferredAuthenticationAnswer implements DeferredAuthenticationAnswer {
        Airlock2FASessionId sessionId;
        /**
         * The online variant offers three ways to continue (URI, universal link and image), while
         * the offline variant offers only a URL.
         */
        Airlock2FAMobileAuthUri mobileAuthUri;
        Airlock2FAMobileAuthUniversalLink mobileAuthUniversalLink;
        Airlock2FAQrCodeImage qrCodeImage;

        public OnlineQrCodeDeferredAuthenticationAnswer(Airlock2FASessionId sessionId, Airlock2FAMobileAuthUri mobileAuthUri,
                                                        Airlock2FAMobileAuthUniversalLink mobileAuthUniversalLink, Airlock2FAQrCodeImage qrCodeImage) {
            this.sessionId = sessionId;
            this.mobileAuthUri = mobileAuthUri;
            this.mobileAuthUniversalLink = mobileAuthUniversalLink;
            this.qrCodeImage = qrCodeImage;
        }
    }

    @Value
    class OneTouchDeferredAuthenticationAnswer implements DeferredAuthenticationAnswer {
        Airlock2FASessionId sessionId;
        /**
         * An empty Optional means the one-touch request carries no multi-numbered challenge;
         * callers must pass Optional.empty(), not null.
         */
        Optional<Airlock2FAMultiNumberedChallenge> multiNumberedChallenge;

        public OneTouchDeferredAuthenticationAnswer(Airlock2FASessionId sessionId, Optional<Airlock2FAMultiNumberedChallenge> multiNumberedChallenge) {
            this.sessionId = sessionId;
            this.multiNumberedChallenge = multiNumberedChallenge;
        }
    }

    @Value
    class UsernamelessQrCodeDeferredAuthenticationAnswer implements DeferredAuthenticationAnswer {
        Airlock2FASessionId sessionId;
        /**
         * The usernameless variant carries only an image and no URI, so the client can continue
         * only by scanning the image.
         */
        Airlock2FAQrCodeImage qrCodeImage;

        public UsernamelessQrCodeDeferredAuthenticationAnswer(Airlock2FASessionId sessionId, Airlock2FAQrCodeImage qrCodeImage) {
            this.sessionId = sessionId;
            this.qrCodeImage = qrCodeImage;
        }
    }
}
