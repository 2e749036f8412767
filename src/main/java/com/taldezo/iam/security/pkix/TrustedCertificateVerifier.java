/*
 * Decides whether an X.509 certificate is trusted: it must chain directly to a trusted certificate
 * in the trust store, pass PKIX path validation with the shared security provider, and then be
 * reported unrevoked by every configured status checker. verify builds PKIX builder parameters,
 * builds a path, validates it and only then runs the revocation checks. Validation problems come
 * back as false with a log line, while key store and algorithm failures become unchecked
 * exceptions. Log output goes through an injectable consumer.
 */
package com.taldezo.iam.security.pkix;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.security.certificate.CertificateStatusChecker;
import com.taldezo.iam.security.certificate.CertificateStatusCheckerException;
import com.taldezo.iam.security.util.SecurityProvider;
import com.google.common.annotations.VisibleForTesting;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.commons.lang3.exception.ExceptionUtils;

public final class TrustedCertificateVerifier {

    private static final ELogger LOG = ELoggerFactory.getLogger(TrustedCertificateVerifier.class);

    @NonNull
    private final KeyStore trustStore;
    @NonNull
    private final Consumer<String> infoLog;

    /**
     * One provider instance serves the path builder, the path validator and the certificate store.
     */
    private final Provider provider = SecurityProvider.getProvider();
    @NonNull
    private final List<CertificateStatusChecker> certificateStatusCheckers;

    /**
     * Logs through LOG at info level; Lombok's parameter annotations make either argument fail
     * with NullPointerException when null.
     */
    public TrustedCertificateVerifier(@NonNull KeyStore trustStore, @NonNull List<CertificateStatusChecker> certificateStatusCheckers) {
        this(trustStore, certificateStatusCheckers, LOG::info);
    }

    @VisibleForTesting
    TrustedCertificateVerifier(@NonNull KeyStore trustStore, @NonNull List<CertificateStatusChecker> certificateStatusCheckers,
            Consumer<String> infoLog) {
        this.trustStore = trustStore;
        this.certificateStatusCheckers = certificateStatusCheckers;
        this.infoLog = infoLog;
    }

    public boolean verify(X509Certificate certificate) {
        try {
            PKIXBuilderParameters parameters = buildParameters(certificate);
            CertPathBuilderResult pathBuilderResult = CertPathBuilder.getInstance("PKIX", provider).build(parameters);

            CertPathValidator certValidator = CertPathValidator.getInstance("PKIX", provider);

            // Validates the built path with the same parameters, so the zero path length and the
            // disabled PKIX revocation apply here too.
            certValidator.validate(pathBuilderResult.getCertPath(), parameters);

        } catch (InvalidAlgorithmParameterException | CertPathBuilderException | CertPathValidatorException e) {
            String message = "Certificate for subject " + quotedSubject(certificate) + " is not trusted: " + getMessages(e);
            infoLog(message);
            return false;
        } catch (KeyStoreException e) {
            logException(certificate, e);
            // Key store problems, such as a trust store that was never loaded, reach the caller as
            // an invalid argument rather than as an untrusted certificate.
            throw new IllegalArgumentException(e);
        } catch (NoSuchAlgorithmException e) {
            logException(certificate, e);
            // A missing PKIX or Collection algorithm in the provider is a setup fault, not a
            // property of the certificate, hence IllegalStateException.
            throw new IllegalStateException(e);
        }
        // Reached only after path building and validation succeed; the result is true exactly when
        // no status checker reports the certificate revoked.
        return !isCertificateRevoked(certificate);
    }

    private void logException(X509Certificate certificate, Exception e) {
        infoLog("Could not validate certificate with subject" + quotedSubject(certificate) + ": " + e.getMessage());
    }

    private static String quotedSubject(X509Certificate certificate) {
        return "\"" + certificate.getSubjectX500Principal() + "\"";
    }

    private void infoLog(String message) {
        infoLog.accept(message);
    }

    private static String getMessages(Exception e) {
        // Joins the messages of the exception and its causes, outermost first, e.g. "path invalid
        // -> signature mismatch".
        return ExceptionUtils.getThrowableList(e).stream().map(Throwable::getMessage).collect(Collectors.joining(" -> "));
    }

    private PKIXBuilderParameters buildParameters(X509Certificate certificate)
            throws KeyStoreException, InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        PKIXBuilderParameters parameters = parametersWithTarget(certificate);
        // A maximum path length of zero allows no intermediate CA certificates, so the certificate
        // must be issued directly by a trust anchor.
        parameters.setMaxPathLength(0);
        addCertificateStore(certificate, parameters);
        // PKIX revocation checking is off because revocation is decided afterwards by the status
        // checkers.
        parameters.setRevocationEnabled(false);
        return parameters;
    }

    private void addCertificateStore(X509Certificate certificate, PKIXBuilderParameters parameters)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        // The only extra store holds just the target certificate, which the path builder needs to
        // find it; no intermediates are offered.
        CertStoreParameters certificateStore = new CollectionCertStoreParameters(List.of(certificate));
        CertStore intermediatesStore = CertStore.getInstance("Collection", certificateStore, provider);
        parameters.addCertStore(intermediatesStore);
    }

    private PKIXBuilderParameters parametersWithTarget(X509Certificate certificate)
            throws KeyStoreException, InvalidAlgorithmParameterException {
        X509CertSelector selector = new X509CertSelector();
        selector.setCertificate(certificate);

        // Every trusted certificate entry in the trust store becomes a trust anchor, and the
        // selector makes the target exactly this certificate.
        return new PKIXBuilderParameters(trustStore, selector);
    }

    public boolean isCertificateRevoked(X509Certificate certificate) {
        // Stops at the first checker that reports revocation; with an empty checker list the
        // certificate counts as not revoked.
        for (CertificateStatusChecker certificateStatusChecker : certificateStatusCheckers) {
            if (isCertificateRevoked(certificate, certificateStatusChecker)) {
                return true;
            }
        }
        return false;
    }

    private boolean isCertificateRevoked(X509Certificate certificate, CertificateStatusChecker certificateStatusChecker) {
        try {
            if (!certificateStatusChecker.isRevoked(certificate)) {
                return false;
            }
            infoLog("Certificate is revoked: " + quotedSubject(certificate));
            return true;
        } catch (CertificateStatusCheckerException e) {
            infoLog("Error while checking certificate status for certificate " + quotedSubject(certificate)
                    + ". Certificate is considered revoked. Error information: " + getMessages(e));
            // A checker that fails counts as reporting revocation, so an unavailable status source
            // rejects the certificate.
            return true;
        }
    }
}
