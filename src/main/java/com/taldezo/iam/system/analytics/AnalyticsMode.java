/*
 * Maps a configured analytics mode string to one of two modes, forgiving case, surrounding blanks
 * and hyphens.
 */
package com.taldezo.iam.system.analytics;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

/**
 * The values of &quot;iam.analytics.mode&quot;, written in lower or upper case, with - or _.
 */
public enum AnalyticsMode {
	USAGE_DATA,
	LICENSE_DATA;

	public static Optional<AnalyticsMode> toAnalyticsMode(String value) {
		// Example: " usage-data " becomes USAGE_DATA; ROOT keeps upper-casing the same in every
		// default locale. A null value throws on trim.
		String name = value.trim().replace('-', '_').toUpperCase(Locale.ROOT);
		return Arrays.stream(values()).filter(mode -> mode.name().equals(name)).findFirst();
	}
}
