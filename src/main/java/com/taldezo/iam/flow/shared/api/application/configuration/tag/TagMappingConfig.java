package com.taldezo.iam.flow.shared.api.application.configuration.tag;

/**
 * Base configuration of a mapping to an output tag.
 */
public interface TagMappingConfig {
    // marker interface
}
