/*
 * Flags whether the current request comes from a geolocation the user typically logs in from, by
 * giving the base typical-value extractor two hooks. getCurrentValue reads the configured part
 * (continent or country) of the request's geolocation, and matchesHistoryEntry tests whether a
 * past login's geolocation has the same part. History thresholds, match percentage and risk tags
 * go straight to the superclass, which decides the outcome; this class only supplies the value and
 * the comparison.
 */
package com.taldezo.iam.authentication.domain.model.risk.extractor.geolocation;

import com.taldezo.iam.authentication.api.domain.model.risk.extractor.MatchingRiskTags;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.MismatchingRiskTags;
import com.taldezo.iam.authentication.application.configuration.risk.extractor.geolocation.TypicalGeolocationRiskExtractorFlowConfig;
import com.taldezo.iam.authentication.domain.model.risk.extractor.typical.MaximalConsideredHistoryEntries;
import com.taldezo.iam.authentication.domain.model.risk.extractor.typical.MinimalRequiredHistoryEntries;
import com.taldezo.iam.authentication.domain.model.risk.extractor.typical.PercentageOfMatches;
import com.taldezo.iam.authentication.domain.model.risk.extractor.typical.TypicalRiskExtractor;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.geolocation.Geolocation;
import com.taldezo.iam.common.api.domain.model.loginhistory.LoginHistoryEntry;
import com.taldezo.iam.common.api.domain.model.request.RequestAttributes;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;

import java.util.Optional;

import org.apache.commons.lang3.Strings;

@LogicForConfig(TypicalGeolocationRiskExtractorFlowConfig.class)
public class TypicalGeolocationRiskExtractor extends TypicalRiskExtractor {

    private static final ELogger LOG = ELoggerFactory.getLogger(TypicalGeolocationRiskExtractor.class);

    private final MatchingGeolocation matchingGeolocation;

    @Inject
    public TypicalGeolocationRiskExtractor(final MatchingGeolocation matchingGeolocation,
            final MinimalRequiredHistoryEntries minimalRequiredHistoryEntries,
            final MaximalConsideredHistoryEntries maximalConsideredHistoryEntries,
            final PercentageOfMatches percentageOfMatches, final MatchingRiskTags matchingRiskTags,
            final MismatchingRiskTags mismatchingRiskTags, final SigningLogger signingLogger) {
        super(minimalRequiredHistoryEntries, maximalConsideredHistoryEntries, percentageOfMatches, matchingRiskTags,
                mismatchingRiskTags, signingLogger);
        this.matchingGeolocation = matchingGeolocation;
    }

    @Override
    protected String getName() {
        // The enum does not override toString, so this gives the constant name, e.g. "Geolocation
        // (COUNTRY)", not the display label.
        return "Geolocation (" + matchingGeolocation + ")";
    }

    @Override
    protected Optional<String> getCurrentValue(final RequestAttributes requestAttributes) {
        final Optional<Geolocation> geolocation = requestAttributes.getGeolocation();
        // Empty is returned both when the request has no geolocation and when it lacks the
        // selected part; only the debug message tells the two cases apart.
        if (geolocation.isEmpty()) {
            LOG.debug("No geolocation known for the current request.");
            return Optional.empty();
        }

        final Optional<String> geolocationValue = matchingGeolocation.getFrom(geolocation.get());
        if (geolocationValue.isEmpty()) {
            LOG.debug("Current geolocation does not contain " + matchingGeolocation + " information.");
        }
        return geolocationValue;
    }

    @Override
    protected boolean matchesHistoryEntry(final LoginHistoryEntry entry, final String geolocationToCompare) {
        final Optional<Geolocation> geolocation = entry.getRequestAttributes().getGeolocation();
        // A past login without geolocation, or without the selected part (checked next), counts as
        // a non-match rather than an error.
        if (geolocation.isEmpty()) {
            return false;
        }

        final Optional<String> geolocationOfEntry = matchingGeolocation.getFrom(geolocation.get());
        // The comparison is case-sensitive, so "DE" and "de" would not match.
        return geolocationOfEntry.isPresent() && Strings.CS.equals(geolocationToCompare, geolocationOfEntry.get());
    }

}
