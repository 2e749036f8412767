/*
 * Builds one log line from a caller's message plus a sentence about the assigned risk tags, then
 * routes it by whether the set is empty. Instances come only from the of factory, which wraps the
 * two given loggers.
 */
package com.taldezo.iam.authentication.domain.model.risk.extractor;

import com.taldezo.iam.authentication.api.domain.model.risk.extractor.RiskTag;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.log.api.signing.SigningLogger;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * Logs assigned risk tags: an empty set at debug level, otherwise to the signing logger.
 */
public final class RiskTagLogger {
    private final ELogger logger;
    private final SigningLogger signingLogger;

    private RiskTagLogger(ELogger logger, SigningLogger signingLogger) {
        this.logger = logger;
        this.signingLogger = signingLogger;
    }

    public static RiskTagLogger of(ELogger eLogger, SigningLogger signingLogger) {
        return new RiskTagLogger(eLogger, signingLogger);
    }

    public void logRiskTags(Set<RiskTag> tags, String logMessage) {
        String assignedRiskTags = tags.isEmpty()
                ? "No risk tags were assigned."
                : String.format("Assigning risk tags: %s", formatTags(tags));
        String message = LogUtil.addSentence(logMessage, assignedRiskTags);
        if (tags.isEmpty()) {
            logger.debug(message);
        }
        else {
            signingLogger.log(message);
        }
    }

    /**
     * The debug check gates both branches, so non-empty sets reach the signing logger only when
     * debug logging is enabled.
     */
    public void logRiskTagsOnlyIfLogDebugEnabled(Set<RiskTag> tags, String logMessage) {
        if (logger.isDebugEnabled()) {
            logRiskTags(tags, logMessage);
        }
    }

    /**
     * Uses each tag's toString, which for RiskTagImpl shows its Tag or else its name, joined as
     * "a, b".
     */
    private String formatTags(Set<RiskTag> tags) {
        return tags.stream()
           .map(RiskTag::toString)
           .collect(Collectors.joining(", "));
    }
}
