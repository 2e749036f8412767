/*
 * Wraps one configuration document; Lombok adds a builder for the record.
 */
package com.taldezo.iam.admin.infrastructure.mapper.analytics;

import lombok.Builder;

@Builder
public record UsageDataDocument(ConfigDocument config) {}
