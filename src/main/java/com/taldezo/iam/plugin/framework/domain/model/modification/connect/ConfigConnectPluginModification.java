/*
 * Immutable record holding a connect modification's four strings plus the shared optional
 * settings, built through a builder that Lombok generates.
 */
package com.taldezo.iam.plugin.framework.domain.model.modification.connect;

import lombok.Builder;

import java.util.Optional;

/**
 * Builder fields left unset stay null, including the Optional ones, so an unset Optional is null
 * rather than empty.
 */
@Builder
public record ConfigConnectPluginModification(String source, String destination, String destinationType,
                                              String property, Optional<String> context, Optional<String> env,
                                              Optional<Boolean> failOnError, Optional<String> comment
) implements ConfigConnectModification {
}
