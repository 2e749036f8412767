/*
 * Holds device capability identifiers as string constants; the final class has only static
 * members.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer;

/**
 * Capabilities of a device with which it was enrolled.
 */
public final class FuturaeDeviceCapabilitites {

    /**
     * Each value here also appears, with the same spelling, as a constant in FuturaeFactors.
     */
    public static final String APPROVE_CAPABILITY = "approve";
    public static final String MOBILE_TOTP_CAPABILITY = "mobile_totp";
    public static final String HWTOKEN_TOTP_CAPABILITY = "hwtoken_totp";
    public static final String QR_CODE_CAPABILITY = "qr_code";
    public static final String SMS_CAPABILITY = "sms";
    public static final String SOUNDPROOF_CAPABILITY = "soundproof";
    public static final String SOUNDPROOF_JINGLE_CAPABILITY = "soundproof_jingle";

}
