package com.taldezo.iam.plugin.framework.domain.model.modification.property;

import com.taldezo.iam.plugin.framework.domain.model.modification.connect.InsertionPosition;

import lombok.Builder;

import java.util.Optional;

/**
 * Insert a primitive value into a plugin property list.
 */
@Builder
public record ConfigInsertSimpleListElementModification(
        String plugin,
        String pluginType,
        String property,
        String value,
        InsertionPosition position,
        Optional<String> context,
        Optional<String> env,
        Optional<Boolean> failOnError,
        Optional<String> comment)
        implements ConfigPropertyModification {
}
