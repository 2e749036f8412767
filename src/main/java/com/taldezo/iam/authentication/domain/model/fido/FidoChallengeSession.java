package com.taldezo.iam.authentication.domain.model.fido;

import com.taldezo.iam.factor.domain.model.fido.FidoPublicKeyCredentialRequestOptions;

/**
 * Provides access to the challenge created for FIDO
 */
public interface FidoChallengeSession {

  /**
   * Returns the challenge most recently stored by saveChallenge.
   */
  FidoPublicKeyCredentialRequestOptions getChallenge();

  /**
   * Stores the challenge that getChallenge later returns for checking the assertion.
   */
  void saveChallenge(FidoPublicKeyCredentialRequestOptions challenge);
}
