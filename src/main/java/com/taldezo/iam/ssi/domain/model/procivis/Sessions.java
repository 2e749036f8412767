package com.taldezo.iam.ssi.domain.model.procivis;

import com.taldezo.iam.ssi.domain.model.SsiIssuanceSession;
import com.taldezo.iam.ssi.domain.model.SsiVerificationSession;

/**
 * Holder for the provider session records; each record's urlForQrCode accessor implements the
 * interface method of the same name.
 */
public class Sessions {

  /**
   * Session to request a proof verification with a wallet app by opening this link or scanning a QR-code with the
   * embedded link.
   *
   * @param proofRequestId the id of the proof request
   */
  public record ProcivisVerificationSession(
    String proofRequestId,
    String urlForQrCode
  ) implements SsiVerificationSession {
  }

  /**
   * Session to issue a credential by opening the link or scanning a QR-code with the embedded link.
   *
   * @param credentialId the id of the issued credential
   */
  public record ProcivisIssuanceSession(
    String credentialId,
    String urlForQrCode
  ) implements SsiIssuanceSession {
  }
        
}
