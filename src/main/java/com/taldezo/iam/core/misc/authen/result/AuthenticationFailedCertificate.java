package com.taldezo.iam.core.misc.authen.result;

/**
 * Authentication has failed because of a problem with the certificate.
 */
public class AuthenticationFailedCertificate extends AuthenticationFailed {

    /**
     * Reached through AuthenticationFailedCertificateType.createResult, so certificate types
     * produce this class.
     */
    protected AuthenticationFailedCertificate(AuthenticationResultType typeArg) {
        super(typeArg);
    }

    /**
     * Of the constants below, only CERTIFICATE_REQUIRED is intermediate and so does not increase
     * the failed-login counter. All the others are final and do increase it, and every one is
     * suitable for self-unlocking.
     */
    public static class AuthenticationFailedCertificateType extends AuthenticationFailedType {

        /**
         * Same rule as the three-argument AuthenticationFailedType constructor: the counter is
         * increased only when no more steps are required.
         */
        protected AuthenticationFailedCertificateType(final String name, final boolean moreStepsRequiredArg,
                                                      final boolean isSuitableForSelfUnlocking) {
            // tuple is (moreStepsRequired, increaseFailedLogins, isSuitableForSelfUnlocking)
            super(name, moreStepsRequiredArg, !moreStepsRequiredArg, isSuitableForSelfUnlocking);
        }

        /**
         * The covariant return lets callers get an AuthenticationFailedCertificate without
         * casting.
         */
        @Override
        public AuthenticationFailedCertificate createResult() {
            return new AuthenticationFailedCertificate(this);
        }

    }

    /**
     * A certificate is required but was not provided.
     */
    public static final AuthenticationFailedCertificateType CERTIFICATE_REQUIRED = new AuthenticationFailedCertificateType(
        "certificate required", true, true);

    /**
     * The certificate does not match the user.
     */
    public static final AuthenticationFailedCertificateType CERTIFICATE_DOES_NOT_MATCH_USER = new AuthenticationFailedCertificateType(
        "certificate does not match user", false, true);

    /**
     * The certificate has not yet become valid.
     */
    public static final AuthenticationFailedCertificateType NOT_YET_VALID = new AuthenticationFailedCertificateType(
        "certificate not yet valid", false, true);

    /**
     * The certificate has expired.
     */
    public static final AuthenticationFailedCertificateType EXPIRED = new AuthenticationFailedCertificateType(
        "certificate expired", false, true);

    /**
     * The certificate has been revoked.
     */
    public static final AuthenticationFailedCertificateType REVOKED = new AuthenticationFailedCertificateType(
        "certificate revoked", false, true);

    /**
     * The certificate was not issued by a trusted CA.
     */
    public static final AuthenticationFailedCertificateType ISSUER_NOT_TRUSTED = new AuthenticationFailedCertificateType(
        "certificate issuer not trusted", false, true);

    /**
     * The certificate has invalid content.
     */
    public static final AuthenticationFailedCertificateType INVALID_CONTENT = new AuthenticationFailedCertificateType(
        "certificate has invalid content", false, true);

}
