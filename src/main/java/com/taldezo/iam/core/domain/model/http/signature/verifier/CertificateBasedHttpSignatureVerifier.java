/*
 * Checks an HTTP signature with the public key of one X509 certificate fixed at construction.
 * verify runs a chain of checks, and each one stops with false and a debug message: the algorithm
 * parameter must be present, the mapper must know it, the algorithm verifier must allow it, and
 * the signature must yield a signing string for the request. Only then does verifySignature build
 * a CertificateBasedSignature from the mapped algorithm and test it against the signing string as
 * UTF-8 data. The optional logger is called only after a successful check.
 */
package com.taldezo.iam.core.domain.model.http.signature.verifier;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.domain.model.http.HttpRequest;
import com.taldezo.iam.core.domain.model.http.signature.HttpSignature;
import com.taldezo.iam.core.domain.model.http.signature.algorithm.HttpSignatureAlgorithmMapper;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nullable;

import java.security.cert.X509Certificate;
import java.util.Optional;
import java.util.function.Consumer;

import lombok.NonNull;

/**
 * <p>This verifier checks the HTTP signature of a request against the provided signing certificate.
 *
 * <p>The algorithm verifier determines whether the signature algorithm is allowed.
 */
public final class CertificateBasedHttpSignatureVerifier implements HttpSignatureVerifier {

  private static final ELogger LOG = ELoggerFactory.getLogger(CertificateBasedHttpSignatureVerifier.class);
  private final X509Certificate signingCertificate;
  private final HttpSignatureAlgorithmMapper algorithmMapper;
  private final HttpSignatureAlgorithmVerifier algorithmVerifier;
  /**
   * Null when the instance is built through the three-argument constructor, and then successes are
   * not logged.
   */
  @Nullable private final CertificateBasedHttpSignatureVerifierLogger logger;
  /**
   * Receives every failure message; both public constructors point it at LOG::debug, while the
   * package-private constructor accepts any sink.
   */
  private final Consumer<String> debugLog;

  public CertificateBasedHttpSignatureVerifier(
      final X509Certificate signingCertificate,
      final HttpSignatureAlgorithmMapper algorithmMapper,
      final HttpSignatureAlgorithmVerifier algorithmVerifier) {
    this(signingCertificate, algorithmMapper, algorithmVerifier, null);
  }

  public CertificateBasedHttpSignatureVerifier(
      final X509Certificate signingCertificate,
      final HttpSignatureAlgorithmMapper algorithmMapper,
      final HttpSignatureAlgorithmVerifier algorithmVerifier,
      final CertificateBasedHttpSignatureVerifierLogger logger) {
    this(signingCertificate, algorithmMapper, algorithmVerifier, logger, LOG::debug);
  }

  @VisibleForTesting
  CertificateBasedHttpSignatureVerifier(
      @NonNull final X509Certificate signingCertificate,
      @NonNull final HttpSignatureAlgorithmMapper algorithmMapper,
      @NonNull final HttpSignatureAlgorithmVerifier algorithmVerifier,
      final CertificateBasedHttpSignatureVerifierLogger logger,
      @NonNull final Consumer<String> debugLog) {
    this.signingCertificate = signingCertificate;
    this.algorithmMapper = algorithmMapper;
    this.algorithmVerifier = algorithmVerifier;
    this.logger = logger;
    this.debugLog = debugLog;
  }

  @Override
  public boolean verify(final HttpRequest request, final HttpSignature httpSignature) {
    // Runs first because the mapping step below calls get on the algorithm parameter.
    if (!httpSignature.hasSignatureAlgorithmParameter()) {
      debug("Required algorithm parameter is missing.");
      return false;
    }

    final Optional<SignatureAlgorithm> maybeSignatureAlgorithm =
        algorithmMapper.mappedAlgorithm(httpSignature.httpSignatureAlgorithm().get());
    if (maybeSignatureAlgorithm.isEmpty()) {
      debug("Provided algorithm is unknown.");
      return false;
    }
    final SignatureAlgorithm signatureAlgorithm = maybeSignatureAlgorithm.get();
    // The allow check runs on the mapped algorithm, so a known algorithm can still be refused,
    // e.g. a whitelist holding only the SHA256withRSA identifier refuses SHA512_WITH_RSA.
    if (!algorithmVerifier.verify(signatureAlgorithm)) {
      debug("Provided algorithm is not allowed: " + LogUtil.logSafeQuote(signatureAlgorithm));
      return false;
    }

    // The signing string is built from the request, so it can fail for one request and succeed for
    // another under the same signature.
    final Optional<String> signingString = httpSignature.signingString(request);
    if (signingString.isEmpty()) {
      debug(
          "Signing string could not be extracted. "
              + "This could be due to a missing header in the request.");
      return false;
    }

    return verifySignature(httpSignature, signatureAlgorithm, signingString.get());
  }

  /**
   * Returns the cryptographic result; provider, key or signature errors inside
   * CertificateBasedSignature.verify also surface here as false.
   */
  private boolean verifySignature(
      final HttpSignature httpSignature,
      final SignatureAlgorithm signatureAlgorithm,
      final String signingString) {
    final CertificateBasedSignature signature =
        signatureAlgorithm.signature(SignatureData.signatureData(httpSignature.signature()), signingCertificate);
    final SignedData signedData = SignedData.sigendDataFromUTF8String(signingString);
    final boolean verified = signature.verify(signedData);
    // The logger sees only successful checks, and failures go to the debug sink instead.
    if (verified && logger != null) {
      logger.logSuccessfullyVerified(signature, signedData);
    }
    if (!verified) {
      debug("Signature could not be successfully verified.");
    }
    return verified;
  }

  private void debug(final String message) {
    debugLog.accept(message);
  }
}
