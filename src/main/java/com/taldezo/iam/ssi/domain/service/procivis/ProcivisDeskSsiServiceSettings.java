/*
 * Settings for the Desk variant, carrying only the fields of the shared settings contract.
 */
package com.taldezo.iam.ssi.domain.service.procivis;

import java.net.URI;

public record ProcivisDeskSsiServiceSettings(
    URI procivisUrl,
    String issuerVerifierDid,
    String issuanceProtocol,
    String verificationProtocol)
    implements ProcivisSsiServiceSettings {}
