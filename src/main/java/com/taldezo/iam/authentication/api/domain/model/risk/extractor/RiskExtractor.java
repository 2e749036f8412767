/*
 * Turns a risk extractor context into risk tags and exposes a login history entry limit.
 */
package com.taldezo.iam.authentication.api.domain.model.risk.extractor;

import java.util.Set;

public interface RiskExtractor {
	Set<RiskTag> extractRiskTags(RiskExtractorContext riskExtractorContext);

	int getMaxLoginHistoryEntries();
}
