/*
 * Verification step settings: only the proof request parameters passed to SsiService.
 */
package com.taldezo.iam.ssi.domain.model.step;

public record SsiVerificationStepSettings(ProofRequestParameters parameters) {

}
