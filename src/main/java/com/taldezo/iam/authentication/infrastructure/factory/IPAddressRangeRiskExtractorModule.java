/*
 * Exposes the inputs of an IP address range risk extractor: the configured ranges converted to
 * IP4Range values and the risk tags to apply on a match and on a mismatch. Tag sets are resolved
 * through the injected RiskTagFactory into distinct MatchingRiskTags and MismatchingRiskTags
 * types, so each can be injected separately.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.api.domain.model.risk.RiskTagFactory;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.MatchingRiskTags;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.MismatchingRiskTags;
import com.taldezo.iam.authentication.application.configuration.risk.extractor.ip.IPAddressRangeRiskExtractorFlowConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.core.misc.util.ip.IP4Range;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;

/**
 * {@link PrivateModule} for {@link IPAddressRangeRiskExtractorFlowConfig}.
 */
@ModuleForConfig(IPAddressRangeRiskExtractorFlowConfig.class)
public final class IPAddressRangeRiskExtractorModule extends PrivateModule {

    @Exposed
    @Provides
    List<IP4Range> provideIpRanges(IPAddressRangeRiskExtractorFlowConfig config) {
        // The provider is unscoped, so the configured ranges are converted again on each
        // injection.
        return IP4Range.asIp4Ranges(config.getIpRanges());
    }

    @Exposed
    @Provides
    MatchingRiskTags provideMatchingRiskTags(IPAddressRangeRiskExtractorFlowConfig config, RiskTagFactory factory) {
        // Tags configured for an address inside a range become the matching tags.
        return factory.getMatchingRiskTags(config.getTagsOnMatch());
    }

    @Exposed
    @Provides
    MismatchingRiskTags provideMismatchingRiskTags(IPAddressRangeRiskExtractorFlowConfig config, RiskTagFactory factory) {
        // Tags configured for an address outside every range become the mismatching tags.
        return factory.getMismatchingRiskTags(config.getTagsOnMismatch());
    }

    @SuppressWarnings("squid:S1186")
    @Override
    protected void configure() {
        // all binds/exposes in the provider
    }
}
