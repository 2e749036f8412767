/*
 * Turns a SessionHijackingNotificationRiskExtractorConfig into the two risk-tag sets an extractor
 * injects. Both sets are built through the injected RiskTagFactory and exposed.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.api.domain.model.risk.RiskTagFactory;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.MatchingRiskTags;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.MismatchingRiskTags;
import com.taldezo.iam.authentication.application.configuration.risk.extractor.clientfingerprinting.SessionHijackingNotificationRiskExtractorConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/** Assembles risk extractor DI for {@link SessionHijackingNotificationRiskExtractorConfig}. */
@ModuleForConfig(SessionHijackingNotificationRiskExtractorConfig.class)
public final class ClientFingerprintingNotificationRiskExtractorModule extends PrivateModule {

    /**
     * The config's tags for detected session hijacking become the MatchingRiskTags.
     */
    @Exposed
    @Provides
    MatchingRiskTags provideMatchingRiskTags(SessionHijackingNotificationRiskExtractorConfig config,
            RiskTagFactory riskTagFactory) {
        return riskTagFactory.getMatchingRiskTags(config.getTagsOnDetectedSessionHijacking());
    }

    /**
     * The config's tags for a session without hijacking become the MismatchingRiskTags. Note the
     * direction: matching corresponds to hijacking detected.
     */
    @Exposed
    @Provides
    MismatchingRiskTags provideMismatchingRiskTags(SessionHijackingNotificationRiskExtractorConfig config,
            RiskTagFactory riskTagFactory) {
        return riskTagFactory.getMismatchingRiskTags(config.getTagsOnSessionWithoutHijacking());
    }

    @Override
    protected void configure() {

    }
}
