package com.taldezo.iam.authentication.domain.model.risk.extractor.typical;

/**
 * The configuration-based minimum percentage of matching entries in a historic login to generate the matching tags.
 * <p>
 * The percentage calculation takes place in linear time i.e. all entries are equally weighted. An algorithm optimized for
 * recency is not supported.
 */
public record PercentageOfMatches(int value) {

	/**
	 * True when percentage reaches the threshold; equality counts, so 60 passes a threshold of 60.
	 */
	public boolean isLessOrEqualThan(int percentage) {
		return percentage >= value;
	}
}
