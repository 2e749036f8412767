/*
 * Gathers a single analytics snapshot. Lombok adds null checks on the @NonNull fields, so missing
 * usage data must be Optional.empty() and not null.
 */
package com.taldezo.iam.admin.domain.model.analytics;

import java.time.Instant;
import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;

@Builder(toBuilder = true)
public record Analytics(
		@NonNull String iamVersion,
		@NonNull LicenseAnalytics license,
		int userCount,
		boolean usageAnalyticsEnabled,
		boolean runningInDocker,
		@NonNull Instant createdAt,
		@NonNull Optional<UsageAnalytics> usageData) {

}
