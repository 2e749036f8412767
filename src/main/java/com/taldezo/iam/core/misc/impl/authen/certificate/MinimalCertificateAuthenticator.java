/*
 * Abstract base class for certificate authenticators that subclasses use to vet a certificate and
 * build results. checkCertificate optionally checks the certificate's validity period against the
 * current time, then asks each configured status checker whether the certificate is revoked. It
 * returns null when all checks pass, or a failure result on the first problem. The result
 * factories and addAuthResultMetaData tag every result with client-certificate method, factor and
 * plugin context data. Audit entries are logged under CertificateAuthenticatorBase.class rather
 * than this class.
 */
package com.taldezo.iam.core.misc.impl.authen.certificate;

import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactor;
import com.taldezo.iam.core.domain.model.authentication.method.KnownAuthenticationMethods;
import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFactorInfo;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailedCertificate;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.authen.result.AuthenticationSuccessful;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.security.certificate.CertificateStatusChecker;
import com.taldezo.iam.security.certificate.CertificateStatusCheckerException;

import jakarta.annotation.Nullable;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

/**
 * Basic implementation (to be used as base class) for different certificate authenticators. The basic implementation
 * makes sure that only certificates which are valid with respect to their validity period and their current revocation
 * status are accepted. The revocation status is checked by means of {@link CertificateStatusChecker} plugins.
 */
@NoArgsConstructor
@AllArgsConstructor
public abstract class MinimalCertificateAuthenticator implements ClientCertificateAuthenticator {

    /**
     * A Java boolean without an initializer is false, so an instance created through the
     * no-argument constructor without configuration skips the validity check despite the
     * annotation's "true" default.
     */
    @BooleanProperty(
            description = "If enabled, the validity period of the certificate is checked. If disabled, "
                    + "expired (or not-yet-valid) certificates are also accepted.",
            optional = true,
            defaultValue = "true"
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private boolean checkValidityPeriod;

    /**
     * Consulted in list order by checkCertificate; the first checker that reports revocation ends
     * the loop.
     */
    @PluginListProperty(
            description = "A list of certificate status checkers used to check the revocation status "
                    + "of the client certificate. If more than one checker is configured, all of them are consulted "
                    + "and the certificate is considered revoked if at least one of them tells so.",
            displayName = "Certificate Status Checkers",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private List<CertificateStatusChecker> certStatusCheckers;

    public boolean isCheckValidityPeriod() {
        return checkValidityPeriod;
    }

    public List<CertificateStatusChecker> getCertStatusCheckers() {
        return certStatusCheckers;
    }

    /**
     * Final, so subclasses cannot produce a success result that lacks the metadata.
     */
    protected final AuthenticationSuccessful newAuthenticationSuccess(Authentee authentee) {
        return addAuthResultMetaData(new AuthenticationSuccessful(authentee));
    }

    /**
     * The failure type creates its own result object, which is then tagged with the same metadata
     * as a success.
     */
    protected final AuthenticationFailed newAuthenticationFailure(
            AuthenticationFailed.AuthenticationFailedType failure) {
        return addAuthResultMetaData(failure.createResult());
    }

    /**
     * Overridable hook that passes null through unchanged. The factor info records success or
     * failure from the result itself, so one method serves both kinds of result.
     */
    protected <T extends AuthenticationResult> T addAuthResultMetaData(T result) {
        if (result != null) {
            result.addValueToContextData("authPluginClassName",
                    authPluginClassContextValue().contextValue());
            result.addValueToContextData("authMethodShortDesc", "X.509 client certificate");
            result.withAuthenticationFactorInfo(AuthenticationFactorInfo.factorInfo(
                    KnownAuthenticationFactor.CERTIFICATE, result.authenticationSucceeded()));
            result.setAuthenticationMethod(KnownAuthenticationMethods.CLIENT_CERTIFICATE);
        }
        return result;
    }

    /**
     * Do the check.
     *
     * @param cert     The certificate to test.
     * @param username The user name that was (supposedly) presented earlier in the protocol. May be <code>null</code>
     *                 if no user name was provided.
     * @return <code>null</code> if the test passes or a proper Failure.
     * @throws AuthenticatorException in case of an error during the check.
     */
    @Nullable
    protected AuthenticationFailed checkCertificate(X509Certificate cert, @Nullable String username)
            throws AuthenticatorException {
        // Runs before the revocation check; checkValidity compares against the current time and
        // maps the two exception types to EXPIRED and NOT_YET_VALID respectively.
        if (checkValidityPeriod) {
            try {
                cert.checkValidity();
            } catch (CertificateExpiredException ex) {
                // The username may be null, in which case the audit text reads "null".
                AuditLogger.log(CertificateAuthenticatorBase.class, "The certificate for user \""
                        + username + "\" has expired on " + cert.getNotAfter());
                return newAuthenticationFailure(AuthenticationFailedCertificate.EXPIRED);
            } catch (CertificateNotYetValidException ex) {
                AuditLogger.log(CertificateAuthenticatorBase.class, "The certificate for user \""
                        + username + "\" is not yet valid until " + cert.getNotBefore());
                return newAuthenticationFailure(AuthenticationFailedCertificate.NOT_YET_VALID);
            }
        }

        // The revocation check runs whether or not the validity period was checked.
        try {
            for (CertificateStatusChecker checker : getCertStatusCheckers()) {
                if (checker.isRevoked(cert)) {
                    AuditLogger.log(CertificateAuthenticatorBase.class,
                            "The certificate for user \"" + username + "\" has been revoked.");
                    return newAuthenticationFailure(AuthenticationFailedCertificate.REVOKED);
                }
            }
        } catch (CertificateStatusCheckerException ex) {
            throw new AuthenticatorException("Error checking certificate status: " + ex.getMessage(), ex);
        }
        // Null signals that every enabled check passed.
        return null;
    }
}
