package com.taldezo.iam.authentication.domain.model.risk.extractor.anomaly;

import com.taldezo.iam.authentication.api.domain.model.risk.extractor.MatchingRiskTags;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.MismatchingRiskTags;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.RiskExtractor;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.RiskExtractorContext;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.RiskTag;
import com.taldezo.iam.authentication.application.configuration.risk.extractor.anomaly.AnomalyShieldStateRiskExtractorConfig;
import com.taldezo.iam.authentication.domain.model.risk.extractor.RiskTagLogger;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.session.WafMlAnomaly;
import com.taldezo.iam.common.domain.service.request.AirlockEnvCookiesInformationService;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * The risk extractor returns the risk tags based on how a given current Anomaly Shield State match the configured Anomaly Shield State.
 */
@LogicForConfig(AnomalyShieldStateRiskExtractorConfig.class)
public final class AnomalyShieldStateRiskExtractor implements RiskExtractor {
    /**
     * Passed into the risk tag logger below; the class does not log through it directly.
     */
    private static final ELogger LOG = ELoggerFactory.getLogger(AnomalyShieldStateRiskExtractor.class);

    /**
     * The configured states that count as a match. They are read through the provider on every
     * extraction, not fixed at construction.
     */
    private final Provider<List<WafMlAnomaly>> expectedAnomaly;
    private final Provider<AirlockEnvCookiesInformationService> environmentCookieService;
    private final Provider<MatchingRiskTags> matchingRiskTags;
    private final Provider<MismatchingRiskTags> mismatchingRiskTags;
    private final RiskTagLogger logger;

    @Inject
    public AnomalyShieldStateRiskExtractor(
            Provider<List<WafMlAnomaly>> expectedAnomaly,
            Provider<AirlockEnvCookiesInformationService> environmentCookieService,
            Provider<MatchingRiskTags> matchingRiskTags, Provider<MismatchingRiskTags> mismatchingRiskTags,
            SigningLogger signingLogger) {
        this.expectedAnomaly = expectedAnomaly;
        this.environmentCookieService = environmentCookieService;
        this.matchingRiskTags = matchingRiskTags;
        this.mismatchingRiskTags = mismatchingRiskTags;
        // Risk tag decisions are written through this wrapper, which is built from the class
        // logger and the signing logger.
        logger = RiskTagLogger.of(LOG, signingLogger);
    }

    /**
     * Returns 0 because the decision rests only on the environment cookie data, never on login
     * history.
     */
    @Override
    public int getMaxLoginHistoryEntries() {
        // no need to check the history entries
        return 0;
    }

    /**
     * Extracts risk tags for the current user session.
     *
     * <p>
     * The risk tags are determined based on the current Anomaly Shield State, as available
     * from the environment cookie service.
     * If the state is not available, the extractor returns an empty set to avoid incorrect assessments.
     * </p>
     *
     * <ul>
     *   <li>If the current state can not be determined, the extractor skips processing and returns an empty set.</li>
     *   <li>If the current state matches the configured states, the matching risk tags are returned.</li>
     *   <li>Otherwise, the mismatching risk tags are returned.</li>
     * </ul>
     *
     * <p>
     * Logging:
     * </p>
     * <ul>
     *   <li>Logs the current Anomaly Shield State and whether it matches the configuration.</li>
     * </ul>
     *
     * @param context the {@link RiskExtractorContext} containing relevant information,
     *                such as the current request or temporary state.
     * @return a set of {@link RiskTag} representing the evaluated risk tags.
     */
    @Override
    public Set<RiskTag> extractRiskTags(RiskExtractorContext context) {
        // The state is fetched from the environment cookie service anew on each call.
        Optional<WafMlAnomaly> mlAnomalyState = environmentCookieService.get().getWafMlAnomaly();

        // If there is no Anomaly Shield State, skip processing
        if (mlAnomalyState.isEmpty()) {
            // Neither matching nor mismatching tags apply, and nothing is logged. An absent state
            // therefore has no influence on the assessment.
            return Set.of();
        }

        // Matches if any configured state is the current one. An empty configured list always
        // yields false, so every present state then gets the mismatching tags. Duplicates in the
        // list change nothing.
        boolean isMatch = expectedAnomaly.get().stream().anyMatch(mlState -> mlState == mlAnomalyState.get());

        if (isMatch) {
            // The tags are logged together with the current state before they are returned.
            logger.logRiskTags(matchingRiskTags.get().values(),
                    String.format("ML Anomaly %s matches configuration.", mlAnomalyState.get()));
            return matchingRiskTags.get().values();
        } else {
            logger.logRiskTags(mismatchingRiskTags.get().values(),
                    String.format("ML Anomaly %s does not match configuration.", mlAnomalyState.get()));
            return mismatchingRiskTags.get().values();
        }
    }
}
