package com.taldezo.iam.login.domain.model.fingerprinting;

/**
 * The threshold of {@link com.taldezo.iam.common.domain.model.session.WafSessionTerminationReason.ClientFingerprinting#totalPenaltyPoints()}
 * that should cause a logout/lockout.
 */
public record ClientFingerprintingLockoutThreshold(int threshold) {}
