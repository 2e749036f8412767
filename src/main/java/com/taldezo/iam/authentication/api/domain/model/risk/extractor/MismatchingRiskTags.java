package com.taldezo.iam.authentication.api.domain.model.risk.extractor;

import java.util.Set;

/**
 * Represents the set of tags reflecting the mismatching properties of an authentication risk.
 *
 * @param values the set of tags
 */
public record MismatchingRiskTags(Set<RiskTag> values) {
}
