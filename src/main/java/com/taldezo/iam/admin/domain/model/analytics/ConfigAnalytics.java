/*
 * Carries a configuration map whose key and value types are not constrained.
 */
package com.taldezo.iam.admin.domain.model.analytics;

import java.util.Map;

public record ConfigAnalytics(Map<?, ?> configMap) {
}
