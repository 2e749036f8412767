package com.taldezo.iam.ssi.domain.model;

/**
 * Session for verifying presentations from the user wallet via the SSI provider.
 */
public interface SsiVerificationSession {

  /**
   * @return the id of the proof request
   */
  String proofRequestId();

  /**
   * @return a url that can be used to get the verifier presentation definition with a wallet app by opening this link
   */
  String urlForQrCode();
}
