package com.taldezo.iam.common.infrastructure.plugin;

import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.google.inject.Injector;

import jakarta.inject.Inject;

import lombok.NonNull;

/**
 * Creates iteratively injectors to lazy understand the logic for any arbitrary plugin configuration
 * (see {@link PluginLogicFinder}). This conversion is all we need to instantiate the correct service with
 * its module contained in the plugin configuration object.
 */
public final class PluginConfigToLogicImpl implements PluginConfigToLogic {

    private final Injector parentInjector;
    private final PluginLogicFinder logicFinder;

    @Inject
    public PluginConfigToLogicImpl(Injector parentInjector, PluginLogicFinder logicFinder) {
        this.parentInjector = parentInjector;
        this.logicFinder = logicFinder;
    }

    /**
     * Converts a specific plugin configuration object into the corresponding logic implementation and returns it or
     * throws a {@code FailureException} if the logic type cannot be found or the injector for it cannot be created.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getLogic(@NonNull Object config) {
        // Delegates with the injector this instance was built with, so every logic object comes
        // from a child of that injector and is cached per config object and parent injector.
        return logicFinder.findPluginLogic(config, parentInjector);
    }
}
