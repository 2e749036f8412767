/*
 * Immutable usage analytics holding only configuration analytics, created through a generated
 * builder.
 */
package com.taldezo.iam.admin.domain.model.analytics;

import lombok.Builder;

@Builder
public record UsageAnalytics(ConfigAnalytics config) {
}
