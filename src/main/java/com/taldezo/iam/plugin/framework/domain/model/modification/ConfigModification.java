/*
 * Declares the common optional settings that every configuration modification exposes: context,
 * environment, fail-on-error flag and comment, each possibly absent.
 */
package com.taldezo.iam.plugin.framework.domain.model.modification;

import java.util.Optional;

public interface ConfigModification {
    Optional<String> context();

    Optional<String> env();

    Optional<Boolean> failOnError();

    Optional<String> comment();
}
