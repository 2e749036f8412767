/*
 * MetadataProvider that contributes nothing: metadata() returns the immutable empty map from
 * Collections on every call.
 */
package com.taldezo.iam.flow.shared.infrastructure.service;

import com.taldezo.iam.flow.shared.domain.service.MetadataProvider;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.Map;

public final class NoMetadataProvider implements MetadataProvider {

    @Inject
    public NoMetadataProvider() { }

    @Override
    public Map<String, Object> metadata() {
        return Collections.emptyMap();
    }
}
