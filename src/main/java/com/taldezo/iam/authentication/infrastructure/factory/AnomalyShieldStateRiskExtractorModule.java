/*
 * Supplies an anomaly-state risk extractor with its expected anomaly states and its tag sets, all
 * read from its config. The provider methods do all the work, which is why configure() is empty.
 * The tags for matching and for mismatching states come from two separate config lists, each
 * turned into typed tags by the RiskTagFactory.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.api.domain.model.risk.RiskTagFactory;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.MatchingRiskTags;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.MismatchingRiskTags;
import com.taldezo.iam.authentication.application.configuration.risk.extractor.anomaly.AnomalyShieldStateRiskExtractorConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.domain.model.session.WafMlAnomaly;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;

/**
 * Module for Anomaly Shield state risk extractors.
 */
@ModuleForConfig(AnomalyShieldStateRiskExtractorConfig.class)
public final class AnomalyShieldStateRiskExtractorModule extends PrivateModule {

	@Override
	protected void configure() {
		// nothing to do
	}

	@Exposed
	@Provides
	List<WafMlAnomaly> provideWafMlAnomalies(AnomalyShieldStateRiskExtractorConfig config) {
		// The list of expected anomaly states is exposed as is. These are the states the extractor
		// compares against.
		return config.getExpectedAnomalyStates();
	}

	@Exposed
	@Provides
	MatchingRiskTags provideMatchingRiskTags(AnomalyShieldStateRiskExtractorConfig config,
			RiskTagFactory riskTagFactory) {
		// Tags to apply when the observed state is one of the expected anomaly states.
		return riskTagFactory.getMatchingRiskTags(config.getTagsIfOneOfExpectedAnomalyStates());
	}

	@Exposed
	@Provides
	MismatchingRiskTags provideMismatchingRiskTags(AnomalyShieldStateRiskExtractorConfig config,
			RiskTagFactory riskTagFactory) {
		// Tags to apply when the observed state is none of the expected anomaly states.
		return riskTagFactory.getMismatchingRiskTags(config.getTagsIfNoneOfExpectedAnomalyStates());
	}
}
