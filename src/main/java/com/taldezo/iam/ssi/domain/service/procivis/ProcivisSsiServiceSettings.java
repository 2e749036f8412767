/*
 * Settings shared by both the Core and the Desk record variants.
 */
package com.taldezo.iam.ssi.domain.service.procivis;

import java.net.URI;

public interface ProcivisSsiServiceSettings {

  URI procivisUrl();

  String issuerVerifierDid();

  String issuanceProtocol();

  String verificationProtocol();
}
