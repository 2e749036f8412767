package com.taldezo.iam.authentication.domain.model.risk.extractor.typical;

/**
 * The configuration-based maximum number of considered historic logins for the calculation of the matching percentage, see
 * {@link PercentageOfMatches}.
 */
public record MaximalConsideredHistoryEntries(int value) {
}
