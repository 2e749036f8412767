/*
 * Record for the analytics payload, built through the Lombok builder and turned into a JSON string
 * by toJsonString; usageData may be null.
 */
package com.taldezo.iam.admin.infrastructure.mapper.analytics;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.json.JsonCoding;

import jakarta.annotation.Nullable;

import java.io.IOException;

import lombok.Builder;

@Builder
public record AnalyticsDocument(
        String iamVersion,
        LicenseDocument license,
        int userCount,
        boolean usageAnalyticsEnabled,
        boolean runningInDocker,
        String createdAt,
        @Nullable UsageDataDocument usageData
) {

    public String toJsonString() {
        try {
            return JsonCoding.toJson(this, true, true);
        } catch (IOException e) {
            // The checked IOException from encoding is wrapped in FailureException, so callers of
            // toJsonString need not declare or catch it.
            throw new FailureException(e);
        }
    }

}
