package com.taldezo.iam.authentication.domain.model.risk.extractor.typical;

/**
 * The minimal number of required historic logins for the calculation of the matching percentage, see
 * {@link PercentageOfMatches}.
 */
public record MinimalRequiredHistoryEntries(int value) {

	/**
	 * True only when size is below the minimum; a size equal to the minimum passes.
	 */
	public boolean isMoreThan(int size) {
		return size < value;
	}
}
