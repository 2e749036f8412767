/*
 * Holds optional structured license data and optional license text; Lombok rejects null for either
 * field.
 */
package com.taldezo.iam.admin.domain.model.analytics;

import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;

@Builder
public record LicenseAnalytics(@NonNull Optional<StructuredLicenseAnalytics> structured,
							   @NonNull Optional<String> licenseText) {
}
