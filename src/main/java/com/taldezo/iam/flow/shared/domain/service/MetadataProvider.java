/*
 * Supplies a map of metadata values keyed by string.
 */
package com.taldezo.iam.flow.shared.domain.service;

import java.util.Map;

public interface MetadataProvider {
    Map<String, Object> metadata();
}
