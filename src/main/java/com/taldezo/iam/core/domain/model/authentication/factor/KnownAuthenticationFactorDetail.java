/*
 * Enumerates known concrete variants of authentication factors, each pairing a lowercase
 * identifier with the factor it refines, such as the ldap variant of the password factor.
 */
package com.taldezo.iam.core.domain.model.authentication.factor;

import com.taldezo.iam.common.api.domain.model.authentication.factor.AuthenticationFactor;
import com.taldezo.iam.common.api.domain.model.authentication.factor.AuthenticationFactorDetail;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Lombok generates getIdentifier and getFactor, which implement the detail interface, and a
 * constructor taking both values in declaration order.
 */
@Getter
@AllArgsConstructor
public enum KnownAuthenticationFactorDetail implements AuthenticationFactorDetail {
    PASSWORD_FILE("file", KnownAuthenticationFactor.PASSWORD),
    PASSWORD_AD("msad", KnownAuthenticationFactor.PASSWORD),
    PASSWORD_LDAP("ldap", KnownAuthenticationFactor.PASSWORD),

    OTP_EMAIL("email", KnownAuthenticationFactor.OTP),
    OTP_MTAN("mtan", KnownAuthenticationFactor.OTP),
    OTP_DIGIPASS("digipass", KnownAuthenticationFactor.OTP),
    OTP_RADIUS("radius", KnownAuthenticationFactor.OTP),
    OTP_OATH("oath", KnownAuthenticationFactor.OTP),
    OTP_SECURID("secur_id", KnownAuthenticationFactor.OTP),
    OTP_SOFTWARE("software", KnownAuthenticationFactor.OTP),
    OTP_HARDWARE("hardware", KnownAuthenticationFactor.OTP),
    OTP_AIRLOCK_2FA_PASSCODE("airlock_2fa_passcode", KnownAuthenticationFactor.OTP),

    CRAM_AIRLOCK_2FA_USERNAMELESS_QR_CODE("airlock_2fa_usernameless_qr_code", KnownAuthenticationFactor.CRAM),
    CRAM_AIRLOCK_2FA_ONLINE_QR_CODE("airlock_2fa_online_qr_code", KnownAuthenticationFactor.CRAM),
    CRAM_AIRLOCK_2FA_ONE_TOUCH("airlock_2fa_one_touch", KnownAuthenticationFactor.CRAM),
    CRAM_AIRLOCK_2FA_QR_CODE("airlock_2fa_qr_code", KnownAuthenticationFactor.CRAM),
    CRAM_AIRLOCK_2FA_MOBILE_ONLY("airlock_2fa_mobile_only", KnownAuthenticationFactor.CRAM),
    CRAM_AIRLOCK_2FA_ACTIVATION("airlock_2fa_activation", KnownAuthenticationFactor.CRAM),
    /**
     * The identifier iak occurs under both the challenge-response and the token factor, so an
     * identifier alone does not select one constant; it must be combined with the factor.
     */
    CRAM_IAK("iak", KnownAuthenticationFactor.CRAM),
    CRAM_CRONTO("cronto", KnownAuthenticationFactor.CRAM),
    CRAM_FIDO("fido", KnownAuthenticationFactor.CRAM),
    CRAM_DEVICE("device", KnownAuthenticationFactor.CRAM),
    CRAM_MATRIX("matrixcard", KnownAuthenticationFactor.CRAM),
    CRAM_SECRET_QUESTIONS("secret_questions", KnownAuthenticationFactor.CRAM),

    TOKEN_OAUTH2("oauth2", KnownAuthenticationFactor.TOKEN),
    TOKEN_SAML("saml", KnownAuthenticationFactor.TOKEN),
    /**
     * Shares its identifier with CRAM_IAK; the factor field tells them apart, and
     * AuthenticationFactorUsageImpl.toString prints token/iak versus cram/iak.
     */
    TOKEN_IAK("iak", KnownAuthenticationFactor.TOKEN),
    TOKEN_KERBEROS("kerberos", KnownAuthenticationFactor.TOKEN),
    TOKEN_REMEMBER_ME("remember_me", KnownAuthenticationFactor.TOKEN),

    PREAUTH_AIRLOCK_2FA("airlock_2fa", KnownAuthenticationFactor.PREAUTH),

    SSI_PROCIVIS("procivis", KnownAuthenticationFactor.SSI);

    private final String identifier;
    /**
     * Parent factor; the usage value object reads it when built from a detail, so each constant
     * fixes which factor a detail-based usage reports.
     */
    private final AuthenticationFactor factor;

}
