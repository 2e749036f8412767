/*
 * Immutable deferred answer holding a session id and an offline QR code URL, with Lombok-generated
 * getters, equality and constructor.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeUrl;

import lombok.Value;

@Value
public class OfflineQrCodeDeferredMessageApprovalAnswer implements DeferredAuthenticationAnswer {
    Airlock2FASessionId sessionId;
    Airlock2FAQrCodeUrl offlineQrCodeUrl;
}
