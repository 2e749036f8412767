/*
 * Each constant keeps a fixed path string, set through the constructor and read back through
 * getPath. The constant name is only a handle in code; the string is the page id. Paths nest with
 * slashes, so related pages share a prefix, and a bare prefix can itself be a page.
 */
package com.taldezo.iam.flow.ui.api.domain.model.step;

/**
 * The page paths of the default step UIs of the Loginapp UI. A path is the page id that the UI
 * shows for a step, relative to the flow's UI route; several steps or actions may share one page.
 */
public enum KnownStepUiPath {

    /**
     * No two constants share a path, but nothing here enforces that when a constant is added.
     */
    ACCESS("access"),
    AIRLOCK_2FA_ADDITIONAL_ACTIVATION("airlock-2fa/additional-activation"),
    AIRLOCK_2FA_CHALLENGE("airlock-2fa/challenge"),
    AIRLOCK_2FA_CHALLENGE_ONLY("airlock-2fa/challenge-only"),
    AIRLOCK_2FA_DEVICE_EDIT("airlock-2fa/device-edit"),
    AIRLOCK_2FA_DEVICE_SELECTION("airlock-2fa/selection"),
    AIRLOCK_2FA_MIGRATION("airlock-2fa/migration"),
    AIRLOCK_2FA_PASSCODE("airlock-2fa/passcode"),
    AIRLOCK_2FA_QRCODE_ONLY("airlock-2fa/qrcode-only"),
    AIRLOCK_2FA_USERNAMELESS("airlock-2fa/usernameless"),
    /**
     * Approval pages mirror the authentication pages under an "approval/" prefix: APPROVAL_MTAN is
     * "approval/mtan", next to MTAN at "mtan".
     */
    APPROVAL_AIRLOCK_2FA_CHALLENGE("approval/airlock-2fa/challenge"),
    APPROVAL_AIRLOCK_2FA_CHALLENGE_ONLY("approval/airlock-2fa/challenge-only"),
    APPROVAL_AIRLOCK_2FA_PASSCODE("approval/airlock-2fa/passcode"),
    APPROVAL_AIRLOCK_2FA_QRCODE("approval/airlock-2fa/qrcode"),
    APPROVAL_AIRLOCK_2FA_SELECTION("approval/airlock-2fa/selection"),
    APPROVAL_CRONTO_CHALLENGE("approval/cronto"),
    APPROVAL_CRONTO_SELECTION("approval/cronto/selection"),
    APPROVAL_FIDO("approval/fido"),
    APPROVAL_MATRIX("approval/matrix"),
    APPROVAL_MTAN("approval/mtan"),
    APPROVAL_MTAN_SELECTION("approval/mtan/selection"),
    APPROVAL_OATH_OTP("approval/oath-otp"),
    APPROVAL_VASCO_OTP("approval/vasco-otp"),
    CRONTO_ACTIVATION("cronto/activation"),
    CRONTO_ACTIVATION_COMPLETE("cronto/activation/complete"),
    CRONTO_ACTIVATION_ON_SCREEN("cronto/activation/on-screen"),
    CRONTO_CHALLENGE("cronto"),
    CRONTO_PUSH_ACTIVATION("cronto/push-activation"),
    CRONTO_SELECTION("cronto/selection"),
    EMAIL("email"),
    EMAIL_OTP("email-otp"),
    /**
     * Names and paths do not always match word for word: EMAIL_VERIFICATION_OTP_CHECK is
     * "email/verification", and MTAN_REGISTRATION_VERIFICATION_OTP is "mtan/registration/otp".
     */
    EMAIL_VERIFICATION_OTP_CHECK("email/verification"),
    FIDO("fido"),
    FIDO_CREDENTIAL_EDIT("fido/credential-edit"),
    FIDO_PASSWORDLESS("fido/passwordless"),
    FIDO_REGISTRATION("fido/registration"),
    MATRIX("matrix"),
    MESSAGE("message"),
    MIGRATION_SELECTION("migration/selection"),
    /**
     * MTAN is the bare prefix "mtan", while its selection page is "mtan/selection".
     */
    MTAN("mtan"),
    MTAN_REGISTRATION_VERIFICATION_IAK("mtan/registration/iak"),
    MTAN_REGISTRATION_VERIFICATION_OTP("mtan/registration/otp"),
    MTAN_SELECTION("mtan/selection"),
    NAVIGATION_REDIRECT("navigation/redirect"),
    OATH_OTP("oath-otp"),
    OATH_OTP_ACTIVATION("oath-otp/activation"),
    OAUTH2_CLIENT_REDIRECT("oauth2/client-redirect"),
    OAUTH2_CONSENT("oauth2/consent"),
    OAUTH2_CONSENT_REDIRECT("oauth2/consent-redirect"),
    OTP("otp"),
    /**
     * OTP_EMAIL is the nested path "otp/email", while EMAIL_OTP is the flat "email-otp"; the two
     * are easy to swap by mistake.
     */
    OTP_EMAIL("otp/email"),
    PASSWORD("password"),
    PASSWORD_CHANGE("password/change"),
    PASSWORD_FIDO_CONDITIONAL("password/fido"),
    PASSWORD_ONLY("password-only"),
    SECRET_QUESTIONS("secret-questions"),
    SELECTION("selection"),
    SSI_ISSUANCE("ssi/issuance"),
    SSI_VERIFICATION("ssi/verification"),
    TERMS_OF_SERVICE("terms-of-service"),
    USERNAME("username"),
    USERNAME_FIDO_CONDITIONAL("username/fido"),
    VASCO_OTP("vasco-otp");

    private final String path;

    KnownStepUiPath(String path) {
        this.path = path;
    }

    /**
     * Returns the relative path as stored; no path here starts with a slash.
     */
    public String getPath() {
        return path;
    }
}
