package com.taldezo.iam.authentication.domain.model.risk.extractor.clientfingerprinting;

/**
 * Threshold value used for evaluating the client fingerprinting (CFP) score.
 *
 * @param cfpThreshold the threshold value
 */
public record ClientFingerprintingThreshold(int cfpThreshold) {
}
