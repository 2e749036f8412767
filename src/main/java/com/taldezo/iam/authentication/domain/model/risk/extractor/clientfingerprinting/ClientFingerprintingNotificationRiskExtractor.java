package com.taldezo.iam.authentication.domain.model.risk.extractor.clientfingerprinting;

import com.taldezo.iam.authentication.api.domain.model.risk.extractor.MatchingRiskTags;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.MismatchingRiskTags;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.RiskExtractor;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.RiskExtractorContext;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.RiskTag;
import com.taldezo.iam.authentication.application.configuration.risk.extractor.clientfingerprinting.SessionHijackingNotificationRiskExtractorConfig;
import com.taldezo.iam.authentication.domain.model.risk.extractor.RiskTagLogger;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.session.WafClientFingerprintingNotification;
import com.taldezo.iam.common.domain.service.request.AirlockEnvCookiesInformationService;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;
import java.util.Set;

/**
 * The risk extractor is the equivalent to {@link ClientFingerprintingScoreRiskExtractor}, however, it uses the notification flag provided in AShield.
 */
@LogicForConfig(SessionHijackingNotificationRiskExtractorConfig.class)
public final class ClientFingerprintingNotificationRiskExtractor implements RiskExtractor {
    private static final ELogger LOG = ELoggerFactory.getLogger(ClientFingerprintingNotificationRiskExtractor.class);
    /**
     * The cookie service and both tag sets are resolved through providers on each extraction
     * rather than held as fixed values.
     */
    private final Provider<AirlockEnvCookiesInformationService> environmentCookieService;
    private final Provider<MatchingRiskTags> matchingRiskTags;
    private final Provider<MismatchingRiskTags> mismatchingRiskTags;
    private final RiskTagLogger logger;

    @Inject
    public ClientFingerprintingNotificationRiskExtractor(Provider<AirlockEnvCookiesInformationService> environmentCookieService,
            Provider<MatchingRiskTags> matchingRiskTags, Provider<MismatchingRiskTags> mismatchingRiskTags,
            SigningLogger signingLogger) {
        this.environmentCookieService = environmentCookieService;
        this.matchingRiskTags = matchingRiskTags;
        this.mismatchingRiskTags = mismatchingRiskTags;
        this.logger = RiskTagLogger.of(LOG, signingLogger);
    }

    /**
     * Returns 0 because only the current notification flag decides, never login history.
     */
    @Override
    public int getMaxLoginHistoryEntries() {
        // no need to check the history entries
        return 0;
    }

    /**
     * Extracts risk tags based on the notification flag from the Airlock Anomaly Shield (AShield).
     * The risk tags depend on whether the flag is set to `true` or `false`.
     *
     * <p>
     * The method checks the notification flag:
     * <ul>
     *   <li>If the notification flag is `true`, matching risk tags are returned and logged.</li>
     *   <li>If the notification flag is `false`, mismatching risk tags are returned and logged.</li>
     *   <li>If no notification flag data is available, an empty set of risk tags is returned.</li>
     * </ul>
     * </p>
     *
     * @param context the risk extractor context containing relevant details (e.g., request attributes)
     * @return a set of {@link RiskTag} instances, indicating the evaluated risk based on the CFP notification flag
     */
    @SuppressWarnings("ReturnCount")
    @Override
    public Set<RiskTag> extractRiskTags(RiskExtractorContext context) {
        // The flag is read from the environment cookie service on every call.
        Optional<WafClientFingerprintingNotification> cfpNotification = environmentCookieService.get().getWafCfpNotification();
        if (cfpNotification.isEmpty()) {
            // No flag means no tags at all, not the mismatching ones, and nothing is logged.
            // Missing data is thus kept apart from a flag that is false.
            return Set.of();
        }

        // Here "matching" means the flag is set; no configured value is compared. A true flag
        // yields the matching tags.
        if (cfpNotification.get().isNotified()) {
            logger.logRiskTags(matchingRiskTags.get().values(), "CFP Notification flag: true.");
            return matchingRiskTags.get().values();
        }
        // Every present flag that is not set ends here, so a present flag always yields exactly
        // one of the two tag sets.
        logger.logRiskTags(mismatchingRiskTags.get().values(), "CFP Notification flag: false.");
        return mismatchingRiskTags.get().values();
    }
}
