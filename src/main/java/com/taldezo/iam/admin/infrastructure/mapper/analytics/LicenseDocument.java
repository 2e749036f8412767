/*
 * Record pairing structured license details with raw license text; either may be null.
 */
package com.taldezo.iam.admin.infrastructure.mapper.analytics;

import lombok.Builder;

@Builder
public record LicenseDocument(
        StructuredLicenseDocument structured,
        String licenseText
) {
}
