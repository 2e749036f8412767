/*
 * Supplies the user-agent risk extractor with settings read from
 * TypicalUserAgentRiskExtractorFlowConfig, through five exposed provider methods and no explicit
 * bindings. Three numbers are wrapped in value types: minimal history entries, maximal history
 * entries and the match percentage. Two tag sets are resolved through RiskTagFactory, which, like
 * the config, must be bound by the enclosing injector. The module matches the geolocation module
 * except that it has no attribute-to-match provider.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.api.domain.model.risk.RiskTagFactory;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.MatchingRiskTags;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.MismatchingRiskTags;
import com.taldezo.iam.authentication.application.configuration.risk.extractor.browser.TypicalUserAgentRiskExtractorFlowConfig;
import com.taldezo.iam.authentication.domain.model.risk.extractor.typical.MaximalConsideredHistoryEntries;
import com.taldezo.iam.authentication.domain.model.risk.extractor.typical.MinimalRequiredHistoryEntries;
import com.taldezo.iam.authentication.domain.model.risk.extractor.typical.PercentageOfMatches;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(TypicalUserAgentRiskExtractorFlowConfig.class)
public final class TypicalUserAgentRiskExtractorModule extends PrivateModule {

    @Override
    protected void configure() {
        // no bindings
    }

    /**
     * The count gets its own type so Guice can tell it apart from the maximal count, which is also
     * a number from the same config.
     */
    @Exposed
    @Provides
    MinimalRequiredHistoryEntries minimalRequiredHistoryEntries(TypicalUserAgentRiskExtractorFlowConfig config) {
        return new MinimalRequiredHistoryEntries(config.getMinimalRequiredHistoryEntries());
    }

    @Exposed
    @Provides
    MaximalConsideredHistoryEntries maximalConsideredHistoryEntries(TypicalUserAgentRiskExtractorFlowConfig config) {
        return new MaximalConsideredHistoryEntries(config.getMaximalConsideredHistoryEntries());
    }

    @Exposed
    @Provides
    PercentageOfMatches percentageOfMatches(TypicalUserAgentRiskExtractorFlowConfig config) {
        return new PercentageOfMatches(config.getPercentageOfMatches());
    }

    /**
     * Matching and mismatching tags come from separate config getters and separate factory
     * methods, which gives two distinct injection keys.
     */
    @Exposed
    @Provides
    MatchingRiskTags matchingRiskTags(TypicalUserAgentRiskExtractorFlowConfig config, RiskTagFactory factory) {
        return factory.getMatchingRiskTags(config.getTagsWhenAboveOrEqualPercentageOfMatches());
    }

    @Exposed
    @Provides
    MismatchingRiskTags mismatchingRiskTags(TypicalUserAgentRiskExtractorFlowConfig config, RiskTagFactory factory) {
        return factory.getMismatchingRiskTags(config.getTagsWhenBelowPercentageOfMatches());
    }
}
