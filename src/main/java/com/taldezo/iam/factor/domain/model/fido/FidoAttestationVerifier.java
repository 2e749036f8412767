package com.taldezo.iam.factor.domain.model.fido;

import com.taldezo.iam.factor.domain.model.fido.registration.FidoAttestationObject;

/**
 * Interface for verifying FIDO attestation objects.
 */
public interface FidoAttestationVerifier {

  /**
   * Verifies if a {@link FidoAttestationObject} contains a certificate that can be expected to be authentic.
   *
   * @param fidoAttestationObject The FIDO attestation object.
   * @return True for success, false for failure. Has no further explanation on the failure reason.
   */
  boolean verify(FidoAttestationObject fidoAttestationObject);
}
