/*
 * Holds the same fields as the plain connect record plus a string key, and is built through
 * Lombok's generated builder.
 */
package com.taldezo.iam.plugin.framework.domain.model.modification.connect;

import lombok.Builder;

import java.util.Optional;

/**
 * Record equality covers every component, so two modifications that differ only in key are
 * unequal.
 */
@Builder
public record ConfigConnectToMapModification(String source, String destination, String destinationType,
                                             String property, String key,
                                             Optional<String> context, Optional<String> env,
                                             Optional<Boolean> failOnError, Optional<String> comment
) implements ConfigConnectModification {
}
