/*
 * Turns a ClientFingerprintingScoreRiskExtractorConfig into an exposed threshold and two exposed
 * risk-tag sets. The tags split by where a fingerprinting score falls relative to that threshold.
 * The tag sets are built through the injected RiskTagFactory.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.api.domain.model.risk.RiskTagFactory;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.MatchingRiskTags;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.MismatchingRiskTags;
import com.taldezo.iam.authentication.application.configuration.risk.extractor.clientfingerprinting.ClientFingerprintingScoreRiskExtractorConfig;
import com.taldezo.iam.authentication.domain.model.risk.extractor.clientfingerprinting.ClientFingerprintingThreshold;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/** Assembles risk extractor DI for {@link ClientFingerprintingScoreRiskExtractorConfig}. */
@ModuleForConfig(ClientFingerprintingScoreRiskExtractorConfig.class)
public final class ClientFingerprintingScoreRiskExtractorModule extends PrivateModule {

    /**
     * Wraps the configured raw threshold value in its ClientFingerprintingThreshold type.
     */
    @Exposed
    @Provides
    ClientFingerprintingThreshold provideCfpThreshold(ClientFingerprintingScoreRiskExtractorConfig config) {
        return new ClientFingerprintingThreshold(config.getClientFingerprintingThreshold());
    }

    /**
     * The config's tags for scores at or above the threshold become the MatchingRiskTags.
     */
    @Exposed
    @Provides
    MatchingRiskTags provideMatchingRiskTags(ClientFingerprintingScoreRiskExtractorConfig config,
            RiskTagFactory riskTagFactory) {
        return riskTagFactory.getMatchingRiskTags(config.getTagsWhenAboveOrEqualThreshold());
    }

    /**
     * The config's tags for scores below the threshold become the MismatchingRiskTags.
     */
    @Exposed
    @Provides
    MismatchingRiskTags provideMismatchingRiskTags(ClientFingerprintingScoreRiskExtractorConfig config,
            RiskTagFactory riskTagFactory) {
        return riskTagFactory.getMismatchingRiskTags(config.getTagsWhenBelowThreshold());
    }

    @Override
    protected void configure() {
        // no-op
    }
}
