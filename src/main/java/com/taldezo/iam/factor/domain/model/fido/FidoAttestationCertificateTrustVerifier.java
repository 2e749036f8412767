/*
 * Decides whether the certificate chain in a FIDO attestation object can be trusted, in setups
 * that select this logic through its configuration class. The statement format is checked first.
 * Only the packed and FIDO U2F formats go on to chain validation by the injected
 * CertificateChainVerifier. Each rejection is logged at info level with its cause, but the caller
 * gets only a boolean.
 */
package com.taldezo.iam.factor.domain.model.fido;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.application.configuration.fido.FidoAttestationCertificateTrustVerifierConfig;
import com.taldezo.iam.factor.domain.model.fido.registration.FidoAttestationObject;

import jakarta.inject.Inject;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;

/**
 * Performs a verification based on the validity of a certificate chain. The root certificate for
 * trust anchor verification is found by {@link CertificateChainVerifier}.
 */
@LogicForConfig(FidoAttestationCertificateTrustVerifierConfig.class)
public class FidoAttestationCertificateTrustVerifier implements FidoAttestationVerifier {

  private static final ELogger LOG = ELoggerFactory.getLogger(FidoAttestationCertificateTrustVerifier.class);
  private final CertificateChainVerifier certificateChainVerifier;

  @Inject
  FidoAttestationCertificateTrustVerifier(CertificateChainVerifier certificateChainVerifier) {
    this.certificateChainVerifier = certificateChainVerifier;
  }

  @Override
  public boolean verify(FidoAttestationObject fidoAttestationObject) {
    // A missing format is rejected here too, so the chain is only examined when the format is one
    // of the supported ones.
    if (!hasSupportedAttestationFormat(fidoAttestationObject.attestationStatementFormat())) {
      logUnexpectedAttestationStatementFormat(fidoAttestationObject.attestationStatementFormat());
      return false;
    }

    LOG.debug(String.format("Verifying trust in attestation certificate with format '%s' for public key credential ID '%s'",
        fidoAttestationObject.attestationStatementFormat().orElse(null), fidoAttestationObject.publicKeyCredentialId()));
    Result<X509Certificate, String> result = this.certificateChainVerifier.findTrustAnchor(fidoAttestationObject.attestationCertificateChain());
    // Only the failure reason is logged here; the outcome itself goes back to the caller through
    // the boolean below.
    if (result.isFailure()) {
      LOG.info("Failed to verify FIDO attestation statement. Cause: " + result.getFailure());
    }
    // The result of findTrustAnchor decides the outcome, so a found trust anchor is the only way
    // this method reports success.
    return result.isPresent();
  }

  private boolean hasSupportedAttestationFormat(Optional<FidoKnownAttestationStatementFormat> attestationStatementFormat) {
    // An empty Optional streams no elements, so anyMatch yields false; a present format passes
    // only if the supported list contains it.
    return attestationStatementFormat.stream().anyMatch(supportedAttestationFormat()::contains);
  }

  /**
   * Builds a new immutable list on each call, and the same list is printed in the rejection log
   * message.
   */
  private List<FidoKnownAttestationStatementFormat> supportedAttestationFormat() {
    return List.of(FidoKnownAttestationStatementFormat.PACKED, FidoKnownAttestationStatementFormat.FIDO_U2F);
  }

  private void logUnexpectedAttestationStatementFormat(Optional<FidoKnownAttestationStatementFormat> attestationStatementFormat) {
    LOG.info(String.format("Failed to verify FIDO attestation statement. Cause: Expected attestation statement format to be one of '%s', but was '%s'.",
        supportedAttestationFormat(), LogUtil.logSafeString(attestationStatementFormat.orElse(null))));
  }
}
