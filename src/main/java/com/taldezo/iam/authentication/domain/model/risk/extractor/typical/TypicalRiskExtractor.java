/*
 * Decides whether a login request looks typical for the user by checking what share of the login
 * history matches the request's current value for one attribute. Subclasses supply the attribute's
 * name, read its value from the request, and judge whether a single history entry matches. The
 * final extractRiskTags method runs the checks in a fixed order: known user, then a present value,
 * then enough history, then the percentage threshold. Each outcome is logged together with the
 * chosen tags through a logger that wraps this class's logger and the signing logger.
 */
package com.taldezo.iam.authentication.domain.model.risk.extractor.typical;

import com.taldezo.iam.authentication.api.domain.model.risk.extractor.MatchingRiskTags;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.MismatchingRiskTags;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.RiskExtractor;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.RiskExtractorContext;
import com.taldezo.iam.authentication.api.domain.model.risk.extractor.RiskTag;
import com.taldezo.iam.authentication.domain.model.risk.extractor.RiskTagLogger;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.loginhistory.LoginHistoryEntry;
import com.taldezo.iam.common.api.domain.model.request.RequestAttributes;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.api.signing.SigningLogger;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * This class is an abstract baseclass to extract "typical"/normal behavior using all historical entries of the user's login
 * history.
 * <br>e.g. "typical browsing behavior", "typical device", "typical location", ...
 */
public abstract class TypicalRiskExtractor implements RiskExtractor {

	private static final ELogger LOG = ELoggerFactory.getLogger(TypicalRiskExtractor.class);

	private final MinimalRequiredHistoryEntries minimalRequiredHistoryEntries;
	private final MaximalConsideredHistoryEntries maximalConsideredHistoryEntries;

	private final PercentageOfMatches percentageOfMatches;

	private final MatchingRiskTags matchingRiskTags;
	private final MismatchingRiskTags mismatchingRiskTags;
	private final RiskTagLogger logger;

	public TypicalRiskExtractor(MinimalRequiredHistoryEntries minimalRequiredHistoryEntries,
			MaximalConsideredHistoryEntries maximalConsideredHistoryEntries, PercentageOfMatches percentageOfMatches,
			MatchingRiskTags matchingRiskTags, MismatchingRiskTags mismatchingRiskTags, SigningLogger signingLogger) {
		this.minimalRequiredHistoryEntries = minimalRequiredHistoryEntries;
		this.maximalConsideredHistoryEntries = maximalConsideredHistoryEntries;
		this.percentageOfMatches = percentageOfMatches;
		this.matchingRiskTags = matchingRiskTags;
		this.mismatchingRiskTags = mismatchingRiskTags;
		// The same logger instance is used for every outcome, so each returned tag set is recorded
		// with a reason.
		this.logger = RiskTagLogger.of(LOG, signingLogger);
	}

	/**
	 * Final, so subclasses cannot change the order of checks; they only shape it through getName,
	 * getCurrentValue and matchesHistoryEntry.
	 */
	@Override
	public final Set<RiskTag> extractRiskTags(RiskExtractorContext context) {
		// Without a user there is no history to compare, so no tags at all are returned, which
		// differs from the mismatching tags used below.
		if (context.userId().isEmpty()) {
			logger.logRiskTags(Collections.emptySet(), "User ID is not known, cannot compare to login history for " + getName() + ".");
			return Collections.emptySet();
		}

		Optional<String> currentValue = getCurrentValue(context.requestAttributes());
		// The mismatching tags serve for three outcomes: no current value, too little history, and
		// a percentage under the threshold.
		Set<RiskTag> riskTagsNoMatch = mismatchingRiskTags.values();
		if (currentValue.isEmpty()) {
			logger.logRiskTags(riskTagsNoMatch, "Could not determine a value for " + getName() + ".");
			return riskTagsNoMatch;
		}

		List<LoginHistoryEntry> historicalLogins = context.loginHistory().getHistoricalLogins();
		// True when the history size is below the configured minimum, e.g. 3 entries against a
		// minimum of 5 yields the mismatching tags.
		if (minimalRequiredHistoryEntries.isMoreThan(historicalLogins.size())) {
			logger.logRiskTags(riskTagsNoMatch, "Login history only contains " + historicalLogins.size()
					+ " entries but at least " + minimalRequiredHistoryEntries.value() + " would be required.");
			return riskTagsNoMatch;
		}

		int resultingPercentage = calculateMatchingPercentage(currentValue.get(), historicalLogins);
		// True when the computed percentage reaches or exceeds the configured value, e.g. 80
		// against 75 yields the matching tags, while 74 does not.
		if (percentageOfMatches.isLessOrEqualThan(resultingPercentage)) {
			Set<RiskTag> resultingRiskTags = matchingRiskTags.values();
			logger.logRiskTags(resultingRiskTags, "Current " + getName() + " value \"" + LogUtil.logSafeString(currentValue.get())
					+ "\" matched successfully with " + resultingPercentage + "% of the login history.");
			return resultingRiskTags;
		}
		// A too-low match is logged through the debug-only variant, unlike the other outcomes.
		logger.logRiskTagsOnlyIfLogDebugEnabled(riskTagsNoMatch, "Current " + getName() + " value \""
				+ LogUtil.logSafeString(currentValue.get()) + "\" only matched with " + resultingPercentage + "% of the login history.");
		return riskTagsNoMatch;
	}

	/**
	 * @return a name of this {@link RiskExtractor}.
	 * <br>e.g. "user agent", "location", "device", ...
	 */
	protected abstract String getName();

	/**
	 * @return the current field from the request attributes to match with the login history.
	 * <br><b>Contract:</b> The return value must not be null and all returned variables must be Non-Null!
	 */
	protected abstract Optional<String> getCurrentValue(RequestAttributes requestAttributes);

	/**
	 * @return {@code true} if the given historical login entry matches the given currentValue.
	 */
	protected abstract boolean matchesHistoryEntry(LoginHistoryEntry historyEntry, String currentValue);

	/**
	 * Counts matches over the whole list with equal weight for each entry; it does not trim the
	 * list to the maximal considered count.
	 */
	private int calculateMatchingPercentage(String currentValue, List<LoginHistoryEntry> historicalLogins) {
		if (historicalLogins.isEmpty()) {
			// prevent division by zero
			return 0;
		}
		int matchingEntries = 0;
		for (LoginHistoryEntry entry : historicalLogins) {
			if (matchesHistoryEntry(entry, currentValue)) {
				matchingEntries++;
			}
		}
		// The float cast avoids integer division, and the result is truncated: 7 matches of 9
		// entries gives 77.7, returned as 77.
		return (int) (((float) matchingEntries / historicalLogins.size()) * 100);
	}

	@Override
	public int getMaxLoginHistoryEntries() {
		// Exposes the configured cap through the RiskExtractor interface; this class applies it
		// nowhere itself.
		return maximalConsideredHistoryEntries.value();
	}
}
