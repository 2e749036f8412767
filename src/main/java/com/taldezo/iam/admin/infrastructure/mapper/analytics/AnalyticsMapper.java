/*
 * Declares the MapStruct mapping from analytics domain objects to the document records. Its two
 * static helpers let the implementation turn Optional fields into nullable values and Instants
 * into strings.
 */
package com.taldezo.iam.admin.infrastructure.mapper.analytics;

import com.taldezo.iam.admin.domain.model.analytics.Analytics;
import com.taldezo.iam.admin.domain.model.analytics.LicenseAnalytics;
import com.taldezo.iam.admin.domain.model.analytics.StructuredLicenseAnalytics;
import com.taldezo.iam.admin.domain.model.analytics.UsageAnalytics;
import com.taldezo.iam.base.misc.date.Dates;

import java.time.Instant;
import java.util.Optional;

import org.mapstruct.Mapper;

@Mapper
public interface AnalyticsMapper {

    AnalyticsDocument map(Analytics analytics);
    LicenseDocument map(LicenseAnalytics licenseAnalytics);
    StructuredLicenseDocument map(StructuredLicenseAnalytics structuredLicenseAnalytics);
    UsageDataDocument map(UsageAnalytics usageAnalytics);

    // methods to unwrap the Optional

    static <T> T unwrapOptional(Optional<T> data) {
        // An empty Optional becomes null, which the document builders store as a null field
        // instead of an absent one.
        return data.orElse(null);
    }

    // methods to map java.time fields

    static String map(Instant instant) {
        // Formatting is delegated to Dates.toString, so createdAt appears in the document as text.
        return Dates.toString(instant);
    }

}
