/*
 * Compares the current request's User-Agent header with the User-Agent headers stored in earlier
 * login history entries, by plugging header-specific logic into TypicalRiskExtractor. The
 * constructor forwards the configured history-entry bounds, match percentage, risk tags and
 * signing logger unchanged to that superclass. The overrides supply a name, read the current value
 * from the request attributes, and test one history entry at a time against that value.
 */
package com.taldezo.iam.authentication.domain.model.risk.extractor.browser;

import com.taldezo.iam.authentication.api.domain.model.risk.extractor.MatchingRiskTags;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.MismatchingRiskTags;
import com.taldezo.iam.authentication.application.configuration.risk.extractor.browser.TypicalUserAgentRiskExtractorFlowConfig;
import com.taldezo.iam.authentication.domain.model.risk.extractor.typical.MaximalConsideredHistoryEntries;
import com.taldezo.iam.authentication.domain.model.risk.extractor.typical.MinimalRequiredHistoryEntries;
import com.taldezo.iam.authentication.domain.model.risk.extractor.typical.PercentageOfMatches;
import com.taldezo.iam.authentication.domain.model.risk.extractor.typical.TypicalRiskExtractor;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.loginhistory.LoginHistoryEntry;
import com.taldezo.iam.common.api.domain.model.request.RequestAttributes;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;

import java.util.Optional;

/**
 * Determines specific risk tags of a user based on the User-Agent header of the current request. The header from the
 * {@link RequestAttributes} is compared to the User-Agent header from previous {@link LoginHistoryEntry}s.
 */
@LogicForConfig(TypicalUserAgentRiskExtractorFlowConfig.class)
public class TypicalUserAgentRiskExtractor extends TypicalRiskExtractor {

    /**
     * All six dependencies go straight to the superclass, so this subclass holds no fields of its
     * own.
     */
    @Inject
    public TypicalUserAgentRiskExtractor(MinimalRequiredHistoryEntries minimalRequiredHistoryEntries,
            MaximalConsideredHistoryEntries maximalConsideredHistoryEntries, PercentageOfMatches percentageOfMatches,
            MatchingRiskTags matchingRiskTags, MismatchingRiskTags mismatchingRiskTags, SigningLogger signingLogger) {
        super(minimalRequiredHistoryEntries, maximalConsideredHistoryEntries, percentageOfMatches, matchingRiskTags,
                mismatchingRiskTags, signingLogger);
    }

    @Override
    protected String getName() {
        return "User-Agent";
    }

    @Override
    protected Optional<String> getCurrentValue(RequestAttributes requestAttributes) {
        // The Optional from getHeader is returned as is, with no trimming or normalising of the
        // value.
        return requestAttributes.getHeader("User-Agent");
    }

    @Override
    protected boolean matchesHistoryEntry(LoginHistoryEntry entry, String currentValue) {
        // Entries are read through their stored request attributes, using the same header name as
        // the current request.
        Optional<String> userAgent = entry.getRequestAttributes().getHeader("User-Agent");
        // An entry without the header never counts as a match; otherwise String.equals is exact
        // and case-sensitive, so "Mozilla/5.0" and "mozilla/5.0" differ.
        return userAgent.map(currentValue::equals).orElse(false);
    }
}
