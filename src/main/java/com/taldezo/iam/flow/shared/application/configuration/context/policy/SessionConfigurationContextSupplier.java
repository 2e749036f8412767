package com.taldezo.iam.flow.shared.application.configuration.context.policy;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import java.util.Optional;

/**
 * A functional interface, so callers can pass a lambda that reads the session's stored context.
 */
@FunctionalInterface
public interface SessionConfigurationContextSupplier {

    /**
     * Returns the context stored for the session, or an empty Optional if there is none.
     */
    Optional<ConfigurationContext> getContext();
}
