/*
 * Immutable record wrapping one int named cfpTotalPenaltyPoints.
 */
package com.taldezo.iam.common.domain.model.session;

public record WafClientFingerprintingTotalPenaltyPoints(int cfpTotalPenaltyPoints) {}
