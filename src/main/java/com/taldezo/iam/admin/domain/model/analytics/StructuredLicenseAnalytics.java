package com.taldezo.iam.admin.domain.model.analytics;

import java.util.Optional;
import java.util.Set;

import lombok.Builder;
import lombok.NonNull;

/*
 * The analytics relevant information of a license.
 */
@Builder
public record StructuredLicenseAnalytics(
        @NonNull Optional<String> owner,
        @NonNull Optional<String> issuedOn,
        @NonNull Optional<String> validFrom,
        @NonNull Optional<String> validUntil,
        @NonNull Optional<String> environment,

        // Licensing
        @NonNull Optional<Integer> licensedUsers,
        @NonNull Optional<Integer> licensedInstances,
        @NonNull Set<String> licensedTags,
        @NonNull Set<String> bundles,
        @NonNull Set<String> licensedMac48Addresses) {}
