package com.taldezo.iam.common.infrastructure;

import com.taldezo.iam.common.api.infrastructure.ApplicationComponentProvider;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collection;

/**
 * Configuration whose component provider merges all given providers. Each component category is
 * deduplicated once, at construction.
 */
public class DefaultRestApplicationConfig implements RestApplicationConfig {

    private final String applicationName;
    private final ApplicationComponentProvider applicationComponentProvider;

    /**
     * Constructs a new instance of DefaultRestApplicationConfig with the given application name and application component providers.
     * The application component provider is constructed using the given application component providers.
     *
     * @param applicationName   the name of the application
     * @param componentProviders the application component providers
     */
    public DefaultRestApplicationConfig(String applicationName, Collection<ApplicationComponentProvider> componentProviders) {
        this.applicationName = applicationName;
        // Providers are merged eagerly here, so each one is queried once. Later additions to
        // componentProviders have no effect.
        this.applicationComponentProvider = new AggregateApplicationComponentProvider(componentProviders);
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public String applicationName() {
        return applicationName;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public ApplicationComponentProvider applicationComponentProvider() {
        return applicationComponentProvider;
    }
}
