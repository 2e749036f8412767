package com.taldezo.iam.plugin.framework.domain.model.modification.property;

import lombok.Builder;

import java.util.Optional;

/**
 * Operation to set the value of a simple property.
 */
@Builder
public record ConfigSetSimplePropertyModification(
        String plugin,
        String pluginType,
        String property,
        Optional<String> value,
        Optional<String> context,
        Optional<String> env,
        Optional<Boolean> failOnError,
        Optional<String> comment)
        implements ConfigPropertyModification {

}
