/*
 * Checks a certificate chain in which each certificate must be signed by the one after it, and
 * finds the trusted certificate it leads to. `findTrustAnchor` first rejects empty or overlong
 * chains and an empty trust set. Next, `verifyCertificateChain` checks each certificate's validity
 * period and its link to the next certificate. Finally, `findTrustedCertificate` looks for a
 * currently valid trusted certificate that signed one of the chain's certificates. Every check
 * reports failure as a message in a `Result` rather than by throwing. The trusted certificates are
 * indexed by subject name at construction, and lookups use each chain certificate's issuer name.
 */
package com.taldezo.iam.factor.infrastructure.service.fido;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.core.misc.util.ExceptionUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.factor.domain.model.fido.CertificateChainVerifier;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.SetMultimap;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import lombok.NonNull;

import org.apache.commons.lang3.Validate;
import org.bouncycastle.asn1.x500.X500Name;

public final class CertificateChainVerifierImpl implements CertificateChainVerifier {

    private static final ELogger LOG = ELoggerFactory.getLogger(CertificateChainVerifierImpl.class);
    /**
     * A multimap because several trusted certificates can share one subject name; all of them are
     * tried as possible signers.
     */
    private final SetMultimap<X500Name, X509Certificate> trustedCertificates;
    private final TimeProvider timeProvider;
    private final int maximumCertificateChainLength;

    private CertificateChainVerifierImpl(@NonNull Set<X509Certificate> trustedCertificates,
                                         @NonNull TimeProvider timeProvider,
                                         int maximumCertificateChainLength) {
        // `Validate.isTrue` throws `IllegalArgumentException`, so a limit of 0, which would reject
        // every non-empty chain, stops construction.
        Validate.isTrue(maximumCertificateChainLength >= 1,
                "maximum certificate chain length must be at least 1 but was '%d'",
                maximumCertificateChainLength);
        this.trustedCertificates = trustedCertificates.stream()
                .collect(ImmutableSetMultimap.toImmutableSetMultimap(
                        cert -> new X500Name(cert.getSubjectX500Principal().getName()),
                        cert -> cert));
        this.timeProvider = timeProvider;
        this.maximumCertificateChainLength = maximumCertificateChainLength;
    }

    static CertificateChainVerifier certificateChainVerifier(Set<X509Certificate> trustedCertificates,
                                                             TimeProvider timeProvider,
                                                             int maximumCertificateChainLength) {
        return new CertificateChainVerifierImpl(trustedCertificates, timeProvider,
                maximumCertificateChainLength);
    }

    @Override
    public Result<X509Certificate, String> findTrustAnchor(List<X509Certificate> certificateChain) {
        if (certificateChain.isEmpty()) {
            return Result.failure(
                    "Verification of certificate chain failed because it does not contain any certificate");
        }

        if (certificateChain.size() > maximumCertificateChainLength) {
            return Result.failure(String.format("Verification of certificate chain failed because it is too long. "
                    + "Expected certificate chain to contain at most '%d' certificates, but got '%d'", maximumCertificateChainLength, certificateChain.size()));
        }

        if (trustedCertificates.isEmpty()) {
            return Result.failure(
                    "Verification of certificate chain failed because no certificates are trusted.");
        }

        // The chain must be intact before a trust anchor is searched for, so a broken or expired
        // link fails even if some certificate is trusted.
        Optional<String> certificateChainBroken = verifyCertificateChain(certificateChain);
        if (certificateChainBroken.isPresent()) {
            return Result.failure(certificateChainBroken.get());
        }

        return findTrustedCertificate(certificateChain);
    }

    private Optional<String> verifyCertificateChain(final List<X509Certificate> certificateChain) {
        // For a chain [leaf, intermediate], i=0 checks the leaf's validity and that the
        // intermediate signed it. At i=1 the intermediate's validity is checked, and with no next
        // certificate its signature is not checked.
        for (int i = 0; i < certificateChain.size(); i++) {
            X509Certificate currentCertificate = certificateChain.get(i);
            Optional<X509Certificate> nextCertificate = (i < (certificateChain.size() - 1)) ? Optional.of(certificateChain.get(i + 1)) : Optional.empty();
            // `or` runs the signature check only when the validity check passed, so an expired
            // certificate is reported without also testing its signature.
            Optional<String> failure = verifyCertificateValidity(currentCertificate)
                    .or(() -> verifySignatureWithNextCertificate(currentCertificate, nextCertificate));
            if (failure.isPresent()) {
                return failure;
            }
        }
        return Optional.empty();
    }

    private Optional<String> verifySignatureWithNextCertificate(final X509Certificate currentCertificate,
                                                                final Optional<X509Certificate> nextCertificate) {
        if (nextCertificate.isPresent() && !isSigned(currentCertificate, nextCertificate.get())) {
            return Optional.of(String.format("Verification of certification chain failed because chain is broken! "
                    + "Certificate %s was not signed by next certificate in the chain %s", log(currentCertificate),
                    log(nextCertificate.get())));
        }
        return Optional.empty();
    }

    private Result<X509Certificate, String> findTrustedCertificate(final List<X509Certificate> certificateChain) {
        // The search starts at the first certificate and returns the first match, so a chain may
        // be anchored before its last certificate; the remaining certificates were still checked
        // by `verifyCertificateChain`.
        for (X509Certificate certificate : certificateChain) {
            Optional<X509Certificate> trustedCertificate = isSignedByOneOf(certificate,
                    validTrustedCertificates(certificate.getIssuerX500Principal()));
            if (trustedCertificate.isPresent()) {
                LOG.info(String.format("Certificate chain is valid and is derived from trust anchor %s",
                        log(trustedCertificate.get())));
                return Result.result(trustedCertificate.get());
            }
        }
        return Result.failure("Verification of certification chain failed because none of the certificates in the chain "
                + "was signed by a valid trusted certificate");
    }

    private Set<X509Certificate> validTrustedCertificates(final X500Principal issuer) {
        // `partitioningBy` always yields both the `true` and `false` keys, so the two `get` calls
        // below never return null, even when no trusted certificate has this subject name.
        Map<Boolean, Set<X509Certificate>> certificates = trustedCertificates.get(new X500Name(issuer.getName())).stream()
                .collect(Collectors.partitioningBy(this::isValid, Collectors.toUnmodifiableSet()));

        // Invalid trusted certificates are not removed from the trust set; each lookup that meets
        // one logs it again as a configuration error and skips it.
        certificates.get(false).forEach(
                invalidCertificate -> LOG.warn(
                        LogTypes.CONFIGURATION_ERROR,
                        String.format("Trusted certificate %s is not valid", log(invalidCertificate))));

        return certificates.get(true);
    }

    private boolean isValid(X509Certificate certificate) {
        return verifyCertificateValidity(certificate).isEmpty();
    }

    private Optional<String> verifyCertificateValidity(X509Certificate certificate) {
        try {
            // Validity is checked against the injected time provider rather than the system clock.
            certificate.checkValidity(timeProvider.getCurrentTime());
            return Optional.empty();
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            return Optional.of(String.format("Certificate %s is not valid. Cause: %s", log(certificate),
                    ExceptionUtils.getNestedThrowableString(e)));
        }
    }

    private Optional<X509Certificate> isSignedByOneOf(X509Certificate certificate,
                                                      Set<X509Certificate> intermediateCertificates) {
        // With `findAny`, if several trusted certificates verify the signature, which one becomes
        // the anchor is not fixed.
        return intermediateCertificates.stream().filter(
                intermediateCertificate -> isSigned(certificate, intermediateCertificate)).findAny();
    }

    private boolean isSigned(X509Certificate certificate, X509Certificate intermediateCertificate) {
        try {
            certificate.verify(intermediateCertificate.getPublicKey());
            return true;
        } catch (CertificateException | NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException e) {
            LOG.debug(String.format("Signature of %s could not be verified. Cause: %s", log(certificate),
                    ExceptionUtils.getNestedThrowableString(e)));
            return false;
        } catch (SignatureException e) {
            LOG.debug(String.format("Certificate %s was not signed by %s", log(certificate),
                    log(intermediateCertificate)));
            return false;
        }
    }

    private String log(X509Certificate certificate) {
        // The serial number is a `BigInteger`, which `%d` formats in full.
        return String.format("X509Certificate[Issuer: '%s', Subject: '%s', Serial Number: '%d']",
                certificate.getIssuerX500Principal().getName(),
                certificate.getSubjectX500Principal().getName(),
                certificate.getSerialNumber());
    }
}
