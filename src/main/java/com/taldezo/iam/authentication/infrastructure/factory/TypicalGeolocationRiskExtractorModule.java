/*
 * Turns a TypicalGeolocationRiskExtractorFlowConfig into the separate typed values that a
 * geolocation risk extractor is injected with. Each value comes from a @Provides method that reads
 * one config getter. Numbers are wrapped in their own value types, and tag sets are resolved
 * through RiskTagFactory. Every provider is @Exposed, so these values leave this PrivateModule and
 * are visible in the enclosing injector. The config and RiskTagFactory are not bound here and must
 * come from that injector.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.api.domain.model.risk.RiskTagFactory;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.MatchingRiskTags;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.MismatchingRiskTags;
import com.taldezo.iam.authentication.application.configuration.risk.extractor.geolocation.TypicalGeolocationRiskExtractorFlowConfig;
import com.taldezo.iam.authentication.domain.model.risk.extractor.geolocation.MatchingGeolocation;
import com.taldezo.iam.authentication.domain.model.risk.extractor.typical.MaximalConsideredHistoryEntries;
import com.taldezo.iam.authentication.domain.model.risk.extractor.typical.MinimalRequiredHistoryEntries;
import com.taldezo.iam.authentication.domain.model.risk.extractor.typical.PercentageOfMatches;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(TypicalGeolocationRiskExtractorFlowConfig.class)
public final class TypicalGeolocationRiskExtractorModule extends PrivateModule {

    /**
     * PrivateModule requires configure, but all bindings in this module come from the provider
     * methods.
     */
    @Override
    protected void configure() {
        // no bindings
    }

    /**
     * Unlike the numeric settings, the geolocation attribute is handed over exactly as the config
     * returns it, without a wrapper.
     */
    @Exposed
    @Provides
    MatchingGeolocation matchingGeolocation(TypicalGeolocationRiskExtractorFlowConfig config) {
        return config.getGeolocationAttributeToMatch();
    }

    @Exposed
    @Provides
    MinimalRequiredHistoryEntries minimalRequiredHistoryEntries(TypicalGeolocationRiskExtractorFlowConfig config) {
        return new MinimalRequiredHistoryEntries(config.getMinimalRequiredHistoryEntries());
    }

    @Exposed
    @Provides
    MaximalConsideredHistoryEntries maximalConsideredHistoryEntries(TypicalGeolocationRiskExtractorFlowConfig config) {
        return new MaximalConsideredHistoryEntries(config.getMaximalConsideredHistoryEntries());
    }

    @Exposed
    @Provides
    PercentageOfMatches percentageOfMatches(TypicalGeolocationRiskExtractorFlowConfig config) {
        return new PercentageOfMatches(config.getPercentageOfMatches());
    }

    /**
     * None of the providers has a scope, so Guice calls them again for each injection and asks the
     * factory again each time.
     */
    @Exposed
    @Provides
    MatchingRiskTags matchingRiskTags(TypicalGeolocationRiskExtractorFlowConfig config, RiskTagFactory factory) {
        return factory.getMatchingRiskTags(config.getTagsWhenAboveOrEqualPercentageOfMatches());
    }

    @Exposed
    @Provides
    MismatchingRiskTags mismatchingRiskTags(TypicalGeolocationRiskExtractorFlowConfig config, RiskTagFactory factory) {
        return factory.getMismatchingRiskTags(config.getTagsWhenBelowPercentageOfMatches());
    }
}
