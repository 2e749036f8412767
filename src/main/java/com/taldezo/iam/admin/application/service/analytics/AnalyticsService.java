/*
 * Assembles the analytics report: the product version, license details, user count, the Docker
 * flag, a creation timestamp and, depending on the reporting level, usage data. The license
 * service, reporting level, clock and usage data service are all resolved through providers at
 * call time. The reporting level is read separately for the flag and for the usage data. Absent
 * license fields become empty Optionals rather than nulls.
 */
package com.taldezo.iam.admin.application.service.analytics;

import com.taldezo.iam.admin.application.service.license.LicenseService;
import com.taldezo.iam.admin.application.service.license.UsageDataService;
import com.taldezo.iam.admin.domain.model.analytics.Analytics;
import com.taldezo.iam.admin.domain.model.analytics.LicenseAnalytics;
import com.taldezo.iam.admin.domain.model.analytics.StructuredLicenseAnalytics;
import com.taldezo.iam.admin.domain.model.analytics.UsageAnalytics;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.license.domain.model.date.LicenseDate;
import com.taldezo.iam.license.domain.model.mac.Mac48Address;
import com.taldezo.iam.system.property.IamSystemProperties;
import com.taldezo.iam.system.version.CurrentVersion;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Creates the full analytics data.
 */
public class AnalyticsService {

    private final Provider<LicenseService> licenseService;
    private final Provider<AnalyticsReportingLevel> reportingLevel;
    private final Provider<TimeProvider> time;
    private final Provider<UsageDataService> usageDataService;

    @Inject
    public AnalyticsService(
            Provider<LicenseService> licenseService,
            Provider<AnalyticsReportingLevel> reportingLevel,
            Provider<TimeProvider> time,
            Provider<UsageDataService> usageDataService) {
        this.licenseService = licenseService;
        this.reportingLevel = reportingLevel;
        this.time = time;
        this.usageDataService = usageDataService;
    }

    /**
     * The license service provider is resolved three times per call, for the structured data, the
     * text and the user count, so each value comes from whatever instance the provider returns at
     * that moment.
     */
    public Analytics getAnalytics() {
        return Analytics.builder()
                .iamVersion(CurrentVersion.getDisplayString())
                .license(LicenseAnalytics.builder()
                        .structured(structuredLicenseData())
                        .licenseText(licenseService.get().getActiveLicenseText())
                        .build())
                .userCount(licenseService.get().getCurrentUsers().orElse(0))
                .usageAnalyticsEnabled(reportingLevel.get().isUsageAnalyticsEnabled())
                .runningInDocker(IamSystemProperties.isRunningInDocker())
                .createdAt(time.get().getCurrentInstant())
                .usageData(getUsageAnalyticsIfEnabled())
                .build();
    }

    /**
     * The usage data service is consulted only at the LICENSE_AND_USAGE_DATA level. DISABLED and
     * LICENSE_DATA both yield an empty Optional.
     */
    private Optional<UsageAnalytics> getUsageAnalyticsIfEnabled() {
        if (reportingLevel.get().isUsageAnalyticsEnabled()) {
            return Optional.of(usageDataService.get().retrieveUsageAnalytics());
        }
        return Optional.empty();
    }

    private Optional<StructuredLicenseAnalytics> structuredLicenseData() {
        // With no active license this stays empty; otherwise every field of the license is mapped
        // into the structured record.
        return licenseService.get().getActiveLicense().map(license ->
                StructuredLicenseAnalytics.builder()
                        .owner(Optional.ofNullable(license.getOwner()))
                        .issuedOn(date(license.getIssueDate()))
                        .validFrom(date(license.getValidFromDate()))
                        .validUntil(date(license.getValidUntilDate()))
                        .environment(Optional.ofNullable(license.getEnvironment()))
                        .licensedUsers(license.getNrOfLicensedUsers())
                        .licensedInstances(license.getNrOfLicensedInstances())
                        .licensedTags(license.getLicensedModules())
                        .bundles(license.getBundles())
                        .licensedMac48Addresses(license.getLicensedMacAddrs().stream()
                                .map(Mac48Address::toString)
                                .collect(Collectors.toSet()))
                        .build()
        );
    }

    /**
     * A null date becomes an empty Optional, and a present one is reported as its toString text.
     */
    private static Optional<String> date(LicenseDate licenseDate) {
        return Optional.ofNullable(licenseDate).map(LicenseDate::toString);
    }
}
