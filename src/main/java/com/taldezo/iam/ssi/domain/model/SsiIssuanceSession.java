package com.taldezo.iam.ssi.domain.model;

/**
 * Session for issuing credentials from the SSI provider to the user wallet.
 */
public interface SsiIssuanceSession {

  /**
   * @return the id of the issued credential
   */
  String credentialId();

  /**
   * @return a url that can be used to get the issued credential with a wallet app by opening this link
   */
  String urlForQrCode();
  
}
