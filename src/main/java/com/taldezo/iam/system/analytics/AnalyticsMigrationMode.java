/*
 * Mirrors each AnalyticsMode as a migration mode; fromAnalyticsMode never yields UNDEFINED, which
 * callers choose themselves, and a null mode throws NullPointerException.
 */
package com.taldezo.iam.system.analytics;

/**
 * Mappings for the &quot;iam.analytics.mode&quot; in {@code AnalyticsMode}.
 */
public enum AnalyticsMigrationMode {
	UNDEFINED,
	USAGE_DATA,
	LICENSE_DATA;

	public static AnalyticsMigrationMode fromAnalyticsMode(AnalyticsMode mode) {
		return switch (mode) {
			case USAGE_DATA -> USAGE_DATA;
			case LICENSE_DATA -> LICENSE_DATA;
		};
	}

	public boolean isUndefined() {
		return this == UNDEFINED;
	}

	public boolean isLicenseData() {
		return this == LICENSE_DATA;
	}
}
