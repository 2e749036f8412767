/*
 * Decides whether the X.509 certificate in an mTLS client authentication payload authenticates the
 * client it names. verify looks up stored verification data by the payload's client ID, compares
 * that ID with the stored one, and then checks the certificate in a fixed order. The certificate
 * must match one of the stored certificate entries, lie within its validity period unless that
 * check is switched off, and be reported as not revoked by every configured status checker.
 * Success yields an authentication built from the payload; any failed step yields empty and logs
 * the reason.
 */
package com.taldezo.iam.oauth2.domain.service.clientauthentication.certificate;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.model.certificate.CertificateLogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2AuthClientId;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.api.domain.service.clientauthentication.OAuth2ClientAuthenticationVerifier;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.OAuth2AuthenticationVerifierSource;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.OAuth2ClientAuthenticationData;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.OAuth2ClientCertificate;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.OAuth2ClientCertificateAuthenticationPayload;
import com.taldezo.iam.security.certificate.CertificateStatusChecker;
import com.taldezo.iam.security.certificate.CertificateStatusCheckerException;
import com.taldezo.iam.security.util.SecureComparison;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import lombok.Builder;
import lombok.NonNull;

/**
 * This class checks if certificates used in TLS-handshake is allowed for the given authentication.
 */
public final class OAuth2ClientCertificateAuthenticationVerifier implements OAuth2ClientAuthenticationVerifier<OAuth2ClientCertificateAuthenticationPayload> {

    /**
     * Used for every rejection message, and also passed to each stored certificate entry's matches
     * call.
     */
    private final ELogger logger;

    /**
     * Supplies the stored per-client data: the expected client ID and the allowed certificates.
     */
    @NonNull
    private final OAuth2AuthenticationVerifierSource verifierSource;

    /**
     * Every checker is consulted; an empty collection means no revocation check is done at all.
     */
    @NonNull
    private final Collection<CertificateStatusChecker> certStatusCheckers;

    /**
     * When true, the certificate's not-before and not-after dates are not checked.
     */
    private final boolean ignoreTemporalValidity;

    @Builder
    private OAuth2ClientCertificateAuthenticationVerifier(@NonNull OAuth2AuthenticationVerifierSource verifierSource,
            @NonNull Collection<CertificateStatusChecker> certStatusCheckers, boolean ignoreTemporalValidity,
            @NonNull ELogger logger) {
        this.verifierSource = verifierSource;
        this.certStatusCheckers = certStatusCheckers;
        this.ignoreTemporalValidity = ignoreTemporalValidity;
        this.logger = logger;
    }

    @Override
    public Optional<OAuth2ClientAuthentication> verify(OAuth2ClientCertificateAuthenticationPayload authenticationPayload) {
        // A payload without a client ID throws IllegalStateException instead of returning empty,
        // so callers must pass a payload whose client ID is set.
        OAuth2AuthClientId authenticationClientID = authenticationPayload.clientId().orElseThrow(
                () -> new IllegalStateException("Required Client ID missing in mTLS authentication payload"));
        Optional<OAuth2ClientAuthenticationData> verificationData = verifierSource.verificationData(authenticationClientID);
        if (verificationData.isEmpty()) {
            logger.info("No verification data found for client " + LogUtil.logSafeQuote(authenticationClientID));
            return Optional.empty();
        }

        // The && short-circuits, so the certificate checks, with their logging and status lookups,
        // run only when the client IDs match.
        if (isMatchingClientId(authenticationClientID, verificationData.get())
                && isMatchingCertificate(verificationData.get().certificates(), authenticationPayload.certificate())) {
            return Optional.of(OAuth2ClientAuthentication.clientAuthentication(authenticationPayload));
        }
        return Optional.empty();
    }

    private boolean isMatchingClientId(OAuth2AuthClientId authenticationClientID, OAuth2ClientAuthenticationData verificationData) {
        // Compares only the raw id values of the two client IDs.
        boolean clientIdMatches = SecureComparison.isEqual(authenticationClientID.id(), verificationData.clientId().id());
        if (!clientIdMatches) {
            logger.info("Client ID from authentication (\"" + authenticationClientID + "\") does not match the expected Client ID \""
                    + verificationData.clientId() + "\"");
        }
        return clientIdMatches;
    }

    private boolean isMatchingCertificate(Set<OAuth2ClientCertificate> verificationCertificates, X509Certificate payloadCertificate) {
        // With no stored certificates nothing can match, so the request is rejected here with a
        // debug note.
        if (verificationCertificates.isEmpty()) {
            logger.debug("Found no certificates to compare the certificate from the request against.");
            return false;
        }
        // Cheapest check first: the certificate must match at least one stored entry before dates
        // or revocation are looked at.
        if (!payloadMatchesCertInfo(verificationCertificates, payloadCertificate)) {
            return false;
        }
        // Dates are checked before status, so an expired or not-yet-valid certificate never
        // reaches the status checkers.
        if (!certificateIsTemporarilyValid(payloadCertificate)) {
            return false;
        }
        return certificateStatusIsOk(payloadCertificate);
    }

    private boolean payloadMatchesCertInfo(Set<OAuth2ClientCertificate> verificationCertificates, X509Certificate payloadCertificate) {
        return verificationCertificates.stream()
                .anyMatch(certInfo -> certInfo.matches(payloadCertificate, logger));
    }

    private boolean certificateStatusIsOk(X509Certificate certificate) {
        // noneMatch stops at the first checker that reports revoked or fails, and returns true
        // when there are no checkers.
        return certStatusCheckers.stream()
                .noneMatch(checker -> isRevoked(checker, certificate));
    }

    /**
     * Also returns true when the checker throws, so a certificate whose status cannot be
     * determined is rejected just like a revoked one.
     */
    private boolean isRevoked(CertificateStatusChecker checker, X509Certificate certificate) {
        try {
            if (!checker.isRevoked(certificate)) {
                return false;
            }
            logger.info("The certificate " + CertificateLogUtil.certificateLogString(certificate) + "is revoked.");
            return true;
        } catch (CertificateStatusCheckerException e) {
            logger.info("Could not check the status of " + CertificateLogUtil.certificateLogString(certificate) + ": ", e);
            return true;
        }
    }

    private boolean certificateIsTemporarilyValid(X509Certificate certificate) {
        if (ignoreTemporalValidity) {
            return true;
        }
        try {
            // checkValidity compares against the current time and throws one of the two exceptions
            // caught below when outside the window.
            certificate.checkValidity();
            return true;
        } catch (CertificateExpiredException e) {
            logger.info("Certificate is expired: " + CertificateLogUtil.certificateLogString(certificate) + " not after: " + certificate.getNotAfter());
        } catch (CertificateNotYetValidException e) {
            logger.info("Certificate is not yet valid: " + CertificateLogUtil.certificateLogString(certificate) + " not before: " + certificate.getNotBefore());
        }
        // Reached only after one of the two catches has logged why the certificate is outside its
        // validity period.
        return false;
    }
}
