/*
 * Holds authentication factor names as lowercase, underscore-separated string constants.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

public final class FuturaeFactors {

    /**
     * All seven strings in FuturaeDeviceCapabilitites also appear here; MOBILE_AUTH, PASSCODE and
     * USERNAMELESS_QR_CODE appear only in this class.
     */
    public static final String APPROVE = "approve";
    public static final String MOBILE_AUTH = "mobile_auth";
    public static final String MOBILE_TOTP = "mobile_totp";
    public static final String HWTOKEN_TOTP = "hwtoken_totp";
    public static final String PASSCODE = "passcode";
    public static final String QR_CODE = "qr_code";
    public static final String USERNAMELESS_QR_CODE = "usernameless_qr_code";
    public static final String SMS = "sms";
    public static final String SOUNDPROOF = "soundproof";
    public static final String SOUNDPROOF_JINGLE = "soundproof_jingle";

}
