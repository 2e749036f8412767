/*
 * Settings for the Core variant: the shared settings fields plus an organization ID.
 */
package com.taldezo.iam.ssi.domain.service.procivis;

import java.net.URI;

public record ProcivisCoreSsiServiceSettings(
    URI procivisUrl,
    String organizationId,
    String issuerVerifierDid,
    String issuanceProtocol,
    String verificationProtocol)
    implements ProcivisSsiServiceSettings {}
