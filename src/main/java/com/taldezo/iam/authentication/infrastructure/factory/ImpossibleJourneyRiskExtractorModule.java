/*
 * Exposes the thresholds and tags of the impossible journey risk extractor, converting raw config
 * numbers into typed Speed and Distance values and resolving tag sets through RiskTagFactory. The
 * maximum travel speed is read as kilometres per hour and the minimal travel distance as
 * kilometres. Tags for an impossible journey become MatchingRiskTags, and tags for a plausible
 * journey become MismatchingRiskTags.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.api.domain.model.risk.RiskTagFactory;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.MatchingRiskTags;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.MismatchingRiskTags;
import com.taldezo.iam.authentication.application.configuration.risk.extractor.journey.ImpossibleJourneyRiskExtractorConfig;
import com.taldezo.iam.authentication.domain.model.risk.extractor.journey.Distance;
import com.taldezo.iam.authentication.domain.model.risk.extractor.journey.Speed;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/**
 * {@link PrivateModule} for the impossible journey risk extractor.
 */
@ModuleForConfig(ImpossibleJourneyRiskExtractorConfig.class)
public final class ImpossibleJourneyRiskExtractorModule extends PrivateModule {

    @Exposed
    @Provides
    Speed provideMaximumTravelSpeed(ImpossibleJourneyRiskExtractorConfig config) {
        // The unit is fixed here: a configured value of 900 becomes a Speed of 900 km/h.
        return Speed.ofKilometersPerHour(config.getMaximumTravelSpeed());
    }

    @Exposed
    @Provides
    Distance provideMinimalTravelDistance(ImpossibleJourneyRiskExtractorConfig config) {
        // Likewise, a configured value of 100 becomes a Distance of 100 km.
        return Distance.ofKilometers(config.getMinimalTravelDistance());
    }

    @Exposed
    @Provides
    MatchingRiskTags provideMatchingRiskTags(ImpossibleJourneyRiskExtractorConfig config, RiskTagFactory factory) {
        // An impossible journey is the match case, so its tags are wrapped as MatchingRiskTags.
        return factory.getMatchingRiskTags(config.getTagsOnImpossibleJourney());
    }

    @Exposed
    @Provides
    MismatchingRiskTags provideMismatchingRiskTags(ImpossibleJourneyRiskExtractorConfig config, RiskTagFactory factory) {
        // A plausible journey is the mismatch case, so its tags are wrapped as
        // MismatchingRiskTags.
        return factory.getMismatchingRiskTags(config.getTagsOnPlausibleJourney());
    }

    @SuppressWarnings("squid:S1186") // bind/expose in PrivateModule
    @Override
    protected void configure() {
        // binds/exposes are done in the provider above
    }
}
