/*
 * Immutable deferred answer for the combined case, holding two session ids, the offline QR code
 * URL and an optional multi-numbered challenge.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeUrl;

import lombok.Value;

import java.util.Optional;

@Value
public class OneTouchAndOfflineQrCodeDeferredMessageApprovalAnswer implements DeferredAuthenticationAnswer {
    Airlock2FASessionId sessionId;
    Airlock2FASessionId offlineSessionId;
    Airlock2FAQrCodeUrl offlineQrCodeUrl;
    Optional<Airlock2FAMultiNumberedChallenge> multiNumberedChallenge;
}
