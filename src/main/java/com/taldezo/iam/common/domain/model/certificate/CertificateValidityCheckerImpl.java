/*
 * Decides whether a client certificate is acceptable and returns the first reason it is not. When
 * the settings enable it, the validity period is checked first against the current time. Only if
 * that finds nothing are the injected status checkers asked, in list order, whether the
 * certificate is revoked. The settings and the checker list are fetched from their providers on
 * every call.
 */
package com.taldezo.iam.common.domain.model.certificate;

import com.taldezo.iam.security.certificate.CertificateStatusChecker;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang3.time.FastDateFormat;

public final class CertificateValidityCheckerImpl implements CertificateValidityChecker {

    /**
     * FastDateFormat is thread-safe, so one shared instance serves all calls; the English locale
     * and the zone suffix keep the messages uniform.
     */
    static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss z", Locale.ENGLISH);

    private final Provider<List<CertificateStatusChecker>> certificateStatusCheckers;
    private final Provider<ClientCertificateAuthenticationSettings> settings;

    @Inject
    public CertificateValidityCheckerImpl(
            final Provider<List<CertificateStatusChecker>> certificateStatusCheckers,
            final Provider<ClientCertificateAuthenticationSettings> settings) {
        this.certificateStatusCheckers = certificateStatusCheckers;
        this.settings = settings;
    }

    @Override
    public Optional<String> getViolation(X509Certificate certificate) {
        return getValidityOrStatusFailure(certificate);
    }

    private Optional<String> getValidityOrStatusFailure(final X509Certificate certificate) {
        // When disabled, the period check is skipped entirely, while the status checkers still
        // run.
        if (settings.get().checkValidityPeriod()) {
            // or() is lazy, so the status checkers are consulted only when the period check
            // returned empty.
            return getValidityFailure(certificate)
                    .or(() -> getStatusCheckerFailure(certificate));
        } else {
            return getStatusCheckerFailure(certificate);
        }
    }

    private static Optional<String> getValidityFailure(X509Certificate certificate) {
        try {
            // checkValidity compares against the current time; each of its two exceptions maps to
            // a message naming the boundary that was crossed.
            certificate.checkValidity();
        } catch (CertificateExpiredException e) {
            return Optional.of("The certificate has expired on %s".formatted(DATE_FORMAT.format(certificate.getNotAfter())));
        } catch (CertificateNotYetValidException e) {
            return Optional.of("The certificate is not valid before %s".formatted(DATE_FORMAT.format(certificate.getNotBefore())));
        }
        return Optional.empty();
    }

    private Optional<String> getStatusCheckerFailure(X509Certificate certificate) {
        // The map is lazy and findFirst short-circuits, so checkers after the first one that
        // reports are not called; an empty list gives no violation.
        return certificateStatusCheckers.get().stream()
                .map(c -> isRevokedOrHasFailure(certificate, c))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst();
    }

    private static Optional<String> isRevokedOrHasFailure(X509Certificate certificate, CertificateStatusChecker checker) {
        try {
            if (checker.isRevoked(certificate)) {
                return Optional.of("The certificate has been revoked.");
            }
        } catch (Exception e) {
            return Optional.of("Error checking certificate status: " + e.getMessage());
        }
        return Optional.empty();
    }
}
