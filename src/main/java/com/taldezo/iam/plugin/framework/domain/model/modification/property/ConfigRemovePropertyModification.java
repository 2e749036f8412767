package com.taldezo.iam.plugin.framework.domain.model.modification.property;

import lombok.Builder;

import java.util.Optional;

/**
 * Operation to remove the property from a plugin's configuration.
 */
@Builder
public record ConfigRemovePropertyModification(
        String plugin,
        String pluginType,
        String property,
        Optional<String> context,
        Optional<String> env,
        Optional<Boolean> failOnError,
        Optional<String> comment)
        implements ConfigPropertyModification {
}
