package com.taldezo.iam.authentication.domain.model.risk.extractor.clientfingerprinting;

import com.taldezo.iam.authentication.api.domain.model.risk.extractor.MatchingRiskTags;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.MismatchingRiskTags;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.RiskExtractor;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.RiskExtractorContext;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.RiskTag;
import com.taldezo.iam.authentication.application.configuration.risk.extractor.clientfingerprinting.ClientFingerprintingScoreRiskExtractorConfig;
import com.taldezo.iam.authentication.domain.model.risk.extractor.RiskTagLogger;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.session.WafClientFingerprintingTotalPenaltyPoints;
import com.taldezo.iam.common.domain.service.request.AirlockEnvCookiesInformationService;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;
import java.util.Set;

/**
 * The risk extractor is the equivalent to {@link ClientFingerprintingNotificationRiskExtractor}, however, it uses the client
 * fingerprinting total penalty points provided in AShield, compared against a configured threshold.
 */
@LogicForConfig(ClientFingerprintingScoreRiskExtractorConfig.class)
public final class ClientFingerprintingScoreRiskExtractor implements RiskExtractor {
    private static final ELogger LOG = ELoggerFactory.getLogger(ClientFingerprintingScoreRiskExtractor.class);

    /**
     * The threshold is read through the provider on each extraction, not captured at construction.
     */
    private final Provider<ClientFingerprintingThreshold> cfpThreshold;
    private final Provider<AirlockEnvCookiesInformationService> environmentCookieService;
    private final Provider<MatchingRiskTags> matchingRiskTags;
    private final Provider<MismatchingRiskTags> mismatchingRiskTags;
    private final RiskTagLogger logger;

    @Inject
    public ClientFingerprintingScoreRiskExtractor(Provider<ClientFingerprintingThreshold> cfpThreshold,
            Provider<AirlockEnvCookiesInformationService> environmentCookieService,
            Provider<MatchingRiskTags> matchingRiskTags, Provider<MismatchingRiskTags> mismatchingRiskTags,
            SigningLogger signingLogger) {
        this.cfpThreshold = cfpThreshold;
        this.environmentCookieService = environmentCookieService;
        this.matchingRiskTags = matchingRiskTags;
        this.mismatchingRiskTags = mismatchingRiskTags;
        this.logger = RiskTagLogger.of(LOG, signingLogger);
    }

    /**
     * Returns 0 because only the current penalty points decide, never login history.
     */
    @Override
    public int getMaxLoginHistoryEntries() {
        // no need to check the history entries
        return 0;
    }

    /**
     * Extracts risk tags based on the client fingerprinting (CFP) total penalty points from the environment cookie service.
     * The risk tags are determined by comparing the CFP score to the configured threshold.
     *
     * <p>
     * The method compares the CFP score to the configured threshold:
     * <ul>
     *   <li>If no CFP score is available, an empty set of risk tags is returned.</li>
     *   <li>If the CFP score is below the threshold, mismatching risk tags are returned.</li>
     *   <li>If the CFP score is greater than or equal to the threshold, matching risk tags are returned.</li>
     * </ul>
     * </p>
     *
     * @param context the risk extractor context containing relevant request details
     * @return a set of {@link RiskTag} instances, indicating the evaluated risk based on the CFP score
     */
    @SuppressWarnings("ReturnCount")
    @Override
    public Set<RiskTag> extractRiskTags(RiskExtractorContext context) {
        // The penalty points are read from the environment cookie service on every call.
        Optional<WafClientFingerprintingTotalPenaltyPoints> cfpTotalPenaltyPoints =
                environmentCookieService.get().getWafCfpTotalPenaltyPoints();

        if (cfpTotalPenaltyPoints.isEmpty()) {
            // Missing penalty points give no tags at all, not the mismatching ones, and nothing is
            // logged.
            return Set.of();
        }

        // Strictly lower means mismatch, so a score equal to the threshold counts as a match. With
        // a threshold of 50, a score of 49 gives the mismatching tags, while 50 or 51 gives the
        // matching tags.
        if (cfpTotalPenaltyPoints.get().cfpTotalPenaltyPoints() < cfpThreshold.get().cfpThreshold()) {
            logger.logRiskTags(mismatchingRiskTags.get().values(),
                    String.format("Client fingerprinting score %s is lower than configured threshold of %s.",
                            cfpTotalPenaltyPoints.get().cfpTotalPenaltyPoints(), cfpThreshold.get().cfpThreshold()));
            return mismatchingRiskTags.get().values();
        }

        // Reached for every score at or above the threshold. The logged message states both
        // numbers.
        logger.logRiskTags(matchingRiskTags.get().values(),
                String.format("Client fingerprinting score %s is higher than or equal to the configured threshold of %s.",
                        cfpTotalPenaltyPoints.get().cfpTotalPenaltyPoints(), cfpThreshold.get().cfpThreshold()));
        return matchingRiskTags.get().values();
    }
}
