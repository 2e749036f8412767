package com.taldezo.iam.plugin.framework.domain.model.modification.property;

import lombok.Builder;

import java.util.Optional;

/**
 * Operation to remove an element from a list of a plugin's configuration. The element can be selected either by its
 * index or by its value.
 */
@Builder
public record ConfigRemoveListElementModification(
        String plugin,
        String pluginType,
        String property,
        DeletionTarget deletionTarget,
        Optional<String> context,
        Optional<String> env,
        Optional<Boolean> failOnError,
        Optional<String> comment)
        implements ConfigPropertyModification {

}
