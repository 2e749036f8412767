/*
 * Converts an Analytics domain object into an AnalyticsDocument tree, descending through license,
 * structured license, usage data and config. Each method returns null for null input, so a missing
 * branch anywhere becomes a null field instead of an error. Optional values go through
 * unwrapOptional, and the Instant goes through the interface's static map(Instant). Set and Map
 * fields are copied into new collections before they reach the records.
 */
package com.taldezo.iam.admin.infrastructure.mapper.analytics;

import com.taldezo.iam.admin.domain.model.analytics.Analytics;
import com.taldezo.iam.admin.domain.model.analytics.ConfigAnalytics;
import com.taldezo.iam.admin.domain.model.analytics.LicenseAnalytics;
import com.taldezo.iam.admin.domain.model.analytics.StructuredLicenseAnalytics;
import com.taldezo.iam.admin.domain.model.analytics.UsageAnalytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class AnalyticsMapperImpl implements AnalyticsMapper {

    @Override
    public AnalyticsDocument map(Analytics data) {
        // Null input gives null output; the other map methods follow the same rule, which lets
        // nested nulls propagate upward.
        if (data == null)
            return null;

        AnalyticsDocument.AnalyticsDocumentBuilder analyticsDocument = AnalyticsDocument.builder();

        analyticsDocument.iamVersion(data.iamVersion());
        analyticsDocument.license(map(data.license()));
        analyticsDocument.userCount(data.userCount());
        analyticsDocument.usageAnalyticsEnabled(data.usageAnalyticsEnabled());
        analyticsDocument.runningInDocker(data.runningInDocker());
        // Static interface methods are not inherited by implementing classes, so the helper has to
        // be called through AnalyticsMapper.
        analyticsDocument.createdAt(AnalyticsMapper.map(data.createdAt()));
        // Example: an empty usageData Optional unwraps to null, map(UsageAnalytics) returns null,
        // and the document's @Nullable usageData ends up null.
        analyticsDocument.usageData(map(AnalyticsMapper.unwrapOptional(data.usageData())));

        return analyticsDocument.build();
    }

    @Override
    public LicenseDocument map(LicenseAnalytics data) {
        if (data == null)
            return null;

        LicenseDocument.LicenseDocumentBuilder licenseDocument = LicenseDocument.builder();

        // An empty structured Optional leads through map(StructuredLicenseAnalytics) to a null
        // structured field.
        licenseDocument.structured(map(AnalyticsMapper.unwrapOptional(data.structured())));
        licenseDocument.licenseText(AnalyticsMapper.unwrapOptional(data.licenseText()));

        return licenseDocument.build();
    }

    @Override
    public StructuredLicenseDocument map(StructuredLicenseAnalytics data) {
        if (data == null)
            return null;

        StructuredLicenseDocument.StructuredLicenseDocumentBuilder structuredLicenseDocument = StructuredLicenseDocument.builder();

        structuredLicenseDocument.owner(AnalyticsMapper.unwrapOptional(data.owner()));
        structuredLicenseDocument.issuedOn(AnalyticsMapper.unwrapOptional(data.issuedOn()));
        structuredLicenseDocument.validFrom(AnalyticsMapper.unwrapOptional(data.validFrom()));
        structuredLicenseDocument.validUntil(AnalyticsMapper.unwrapOptional(data.validUntil()));
        structuredLicenseDocument.environment(AnalyticsMapper.unwrapOptional(data.environment()));
        structuredLicenseDocument.licensedUsers(AnalyticsMapper.unwrapOptional(data.licensedUsers()));
        structuredLicenseDocument.licensedInstances(AnalyticsMapper.unwrapOptional(data.licensedInstances()));
        // Each Set is copied into a new ArrayList that keeps the set's iteration order; a null set
        // leaves the builder field unset, so the record holds null instead of an empty list.
        Set<String> set_licensedTags = data.licensedTags();
        if (set_licensedTags != null)
            structuredLicenseDocument.licensedTags(new ArrayList<>(set_licensedTags));
        Set<String> set_bundles = data.bundles();
        if (set_bundles != null)
            structuredLicenseDocument.bundles(new ArrayList<>(set_bundles));
        Set<String> set_licensedMac48Addresses = data.licensedMac48Addresses();
        if (set_licensedMac48Addresses != null)
            structuredLicenseDocument.licensedMac48Addresses(new ArrayList<>(set_licensedMac48Addresses));

        return structuredLicenseDocument.build();
    }

    @Override
    public UsageDataDocument map(UsageAnalytics data) {
        if (data == null)
            return null;

        UsageDataDocument.UsageDataDocumentBuilder usageDataDocument = UsageDataDocument.builder();

        // The nested config goes through the helper below, because no public map method exists for
        // ConfigAnalytics.
        usageDataDocument.config(configAnalyticsToConfigDocument(data.config()));

        return usageDataDocument.build();
    }

    protected ConfigDocument configAnalyticsToConfigDocument(ConfigAnalytics configAnalytics) {
        if (configAnalytics == null)
            return null;

        ConfigDocument.ConfigDocumentBuilder configDocument = ConfigDocument.builder();

        Map<?, ?> map_configMap = configAnalytics.configMap();
        // Creates a new LinkedHashMap that keeps the source map's iteration order; the keys and
        // values themselves are shared with the source.
        if (map_configMap != null)
            configDocument.configMap(new LinkedHashMap<>(map_configMap));

        return configDocument.build();
    }

}
