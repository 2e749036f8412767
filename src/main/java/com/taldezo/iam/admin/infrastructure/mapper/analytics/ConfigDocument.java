/*
 * Record wrapping the configuration map that the analytics mapper copies in.
 */
package com.taldezo.iam.admin.infrastructure.mapper.analytics;

import java.util.Map;

import lombok.Builder;

@Builder
public record ConfigDocument(Map<?, ?> configMap) {
}
