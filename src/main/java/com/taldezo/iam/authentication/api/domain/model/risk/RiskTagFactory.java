package com.taldezo.iam.authentication.api.domain.model.risk;

import com.taldezo.iam.authentication.api.domain.model.risk.extractor.MatchingRiskTags;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.MismatchingRiskTags;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;

import java.util.List;

/**
 * Builds both tag sets from the same kind of config list; separate result types keep matching and
 * mismatching tags from being swapped.
 */
public interface RiskTagFactory {

	/**
	 * Creates the matching risk tags based on the given tag configurations.
	 *
	 * @param tagConfigs the risk tag configurations
	 * @return the matching risk tags
	 */
	MatchingRiskTags getMatchingRiskTags(List<TagConfig> tagConfigs);

	/**
	 * Creates the mismatching risk tags based on the given tag configurations.
	 *
	 * @param tagConfigs the risk tag configurations
	 * @return the mismatching risk tags
	 */
	MismatchingRiskTags getMismatchingRiskTags(List<TagConfig> tagConfigs);
}
