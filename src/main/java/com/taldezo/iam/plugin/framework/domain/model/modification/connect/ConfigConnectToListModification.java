/*
 * Holds the same fields as the plain connect record plus an InsertionPosition, which picks an
 * index, before or after a named plugin, or the end.
 */
package com.taldezo.iam.plugin.framework.domain.model.modification.connect;

import lombok.Builder;

import java.util.Optional;

/**
 * InsertionPosition is sealed, so a switch over position can cover its four cases exhaustively.
 */
@Builder
public record ConfigConnectToListModification(String source, String destination, String destinationType,
                                              String property, InsertionPosition position,
                                              Optional<String> context, Optional<String> env,
                                              Optional<Boolean> failOnError, Optional<String> comment
) implements ConfigConnectModification {
}
