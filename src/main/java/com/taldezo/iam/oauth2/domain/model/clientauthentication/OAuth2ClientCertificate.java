/*
 * Holds the DNs a client's certificate must carry and compares them with a TLS certificate or with
 * another expected certificate. Each matches method checks the subject first and checks the issuer
 * only when the subject matched, because of the short-circuit &&. Equality is decided by
 * X500Name.equals on the decoded names, and every comparison is logged at debug level with names
 * printed in BouncyCastle style.
 */
package com.taldezo.iam.oauth2.domain.model.clientauthentication;

import static com.taldezo.iam.base.misc.log.LogUtil.quote;
import static java.lang.Boolean.TRUE;
import static java.util.Optional.of;
import static java.util.Optional.ofNullable;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.security.cert.X509Certificate;
import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * Expected subject DN and optional issuer DN of an OAuth 2 client certificate. A certificate matches if its subject DN
 * equals the expected one and, if an issuer DN is expected, its issuer DN equals that one too.
 */
public final class OAuth2ClientCertificate {

    @NonNull
    private final X500Name subjectDn;

    /**
     * Empty means a TLS certificate from any issuer is accepted once its subject matches.
     */
    private final Optional<X500Name> issuerDn;

    /**
     * Used by the overloads that take no logger.
     */
    private final ELogger defaultLogger;

    @Builder
    private OAuth2ClientCertificate(@Nonnull X500Name subjectDn, @Nullable X500Name issuerDn, @Nullable ELogger logger) {
        this.subjectDn = subjectDn;
        this.issuerDn = ofNullable(issuerDn);
        this.defaultLogger = ofNullable(logger).orElse(ELoggerFactory.getLogger(OAuth2ClientCertificate.class));
    }

    @VisibleForTesting
    public OAuth2ClientCertificate(X509Certificate certificate) {
        this.subjectDn = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());
        this.issuerDn = of(X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded()));
        this.defaultLogger = ELoggerFactory.getLogger(OAuth2ClientCertificate.class);
    }

    /**
     * Logs to the caller's logger; when the subjects differ the issuer is never compared or
     * logged.
     */
    public boolean matches(X509Certificate tlsCertificate, ELogger logger) {
        return subjectDnsMatch(X500Name.getInstance(tlsCertificate.getSubjectX500Principal().getEncoded()), logger)
                && issuerDnsMatch(X500Name.getInstance(tlsCertificate.getIssuerX500Principal().getEncoded()), logger);
    }

    /**
     * Same comparison as the overload above, but it logs to this instance's default logger.
     */
    public boolean matches(X509Certificate tlsCertificate) {
        return subjectDnsMatch(X500Name.getInstance(tlsCertificate.getSubjectX500Principal().getEncoded()), defaultLogger)
                && issuerDnsMatch(X500Name.getInstance(tlsCertificate.getIssuerX500Principal().getEncoded()), defaultLogger);
    }

    /**
     * Compares two expectations: subjects must be equal, and issuers must be both absent or both
     * present and equal. Example: if this expects issuer X and that has none, the result is false;
     * if this has none and that expects X, it is also false, unlike matching a TLS certificate,
     * where a missing expected issuer accepts any issuer.
     */
    public boolean matches(OAuth2ClientCertificate that) {
        return subjectDnsMatch(that.subjectDn, defaultLogger)
                && this.issuerDn.map(issuerOfThis -> that.issuerDn.isPresent() && issuerDnsMatch(that.issuerDn.get(), defaultLogger))
                .orElse(that.issuerDn.isEmpty());
    }

    private boolean subjectDnsMatch(X500Name actualSubjectDnFromRequest, ELogger logger) {
        // The BCStyle conversion only shapes the log text; the equals check below uses the names
        // as given.
        String actualName = quote(toBCStyle(actualSubjectDnFromRequest));
        String expectedName = quote(toBCStyle(subjectDn));
        if (actualSubjectDnFromRequest.equals(subjectDn)) {
            logger.debug("Certificate subjects did match: " + actualName + " (from the request) was " + expectedName + " (expected)");
            return true;
        } else {
            logger.debug("Certificate subjects did not match: " + actualName + " (from the request) was not " + expectedName + " (expected)");
            return false;
        }
    }

    /**
     * Rewraps the name with BCStyle so its string form uses BouncyCastle attribute labels.
     */
    private static X500Name toBCStyle(X500Name x500Name) {
        return X500Name.getInstance(BCStyle.INSTANCE, x500Name);
    }

    private boolean issuerDnsMatch(X500Name actualIssuerDnFromRequest, ELogger logger) {
        // With no expected issuer this returns true for any issuer, so only the subject decides.
        return this.issuerDn
                .map(expectedIssuerDn -> issuerDnsMatch(expectedIssuerDn, actualIssuerDnFromRequest, logger))
                .orElse(TRUE);

    }

    private boolean issuerDnsMatch(X500Name expectedIssuerDn, X500Name actualIssuerDnFromRequest, ELogger logger) {
        String actualName = quote(toBCStyle(actualIssuerDnFromRequest));
        String expectedName = quote(toBCStyle(expectedIssuerDn));
        if (expectedIssuerDn.equals(actualIssuerDnFromRequest)) {
            logger.debug("Certificate issuers did match: " + actualName + " (from the request) was " + expectedName + " (expected)");
            return true;
        } else {
            logger.debug("Certificate issuers did not match: " + actualName + " (from the request) was not " + expectedName + " (expected)");
            return false;
        }
    }
}
