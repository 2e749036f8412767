/*
 * Enum of legacy device capabilities, kept only as deprecated response data.
 */
package com.taldezo.iam.transactionapproval.infrastructure.transfer.response;

/**
 * Deprecated for removal without replacement.
 */
@Deprecated(since = "7.3")
public enum Airlock2FADeviceLegacyCapabilityData {
    ONE_TOUCH(),
    TOTP(),
    @Deprecated
    MOBILE_TOTP(),
    QR_CODE();
}
