package com.taldezo.iam.admin.application.service.analytics;

/**
 * Settings for the level of analytics data that is reported.
 */
public enum AnalyticsReportingLevel {

    /**
     * Nothing.
     */
    DISABLED,

    /**
     * Send back only license-relevant analytics (users, version, ...).
     */
    LICENSE_DATA,

    /**
     * Send back license-relevant analytics and usage analytics.
     */
    LICENSE_AND_USAGE_DATA;

    /**
     * Only DISABLED counts as disabled, so LICENSE_DATA still reports.
     */
    public boolean isDisabled() {
        return this == DISABLED;
    }

    /**
     * Only LICENSE_AND_USAGE_DATA enables usage data.
     */
    public boolean isUsageAnalyticsEnabled() {
        return this == LICENSE_AND_USAGE_DATA;
    }

}
