package com.taldezo.iam.ssi.domain.model.step;

import java.util.List;

/**
 * Settings for a proof request.
 *
 * @param proofSchema       the proof schema if applicable
 * @param claims            the claims to verify
 */
public record ProofRequestParameters(
  ProofSchema proofSchema,
  List<SsiClaimSettings> claims
) {
}
