/*
 * Callback contract for ConfigLoader. Each outcome arrives in one of two methods, with an event
 * object built through Lombok's @Value, so the event fields are final and are read through
 * getters.
 */
package com.taldezo.iam.plugin.configeditor;

import com.taldezo.iam.plugin.configeditor.data.ConfigContainer;

import lombok.Value;

/**
 * Listener of the {@link ConfigLoader}: told when a configuration is loaded or fails to load.
 */
public interface ConfigurationLoadListener {

    /**
     * Also called again, with refired set to true, when ConfigLoader reports a container changed
     * in place.
     */
    void newConfigurationLoaded(ConfigurationLoadedEvent event);

    /**
     * The event carries the exception as thrown, such as the InitializeException from a failed
     * load.
     */
    void failedToLoadConfig(FailedToLoadConfigurationEvent event);

    /** Where a loaded configuration comes from. */
    enum ConfigType {
        /** The instance's active configuration file. */
        ACTIVE,
        /** The draft saved for the instance. */
        DRAFT,
        /** Any other file: a working copy, a template or an upload. */
        DETACHED
    }

    /** A configuration was loaded into the given container. */
    @Value
    class ConfigurationLoadedEvent {
        ConfigType configType;
        /**
         * The ConfigContainer that now holds the loaded configuration.
         */
        ConfigContainer handler;
        /** True when the event repeats a load for an updated container, e.g. after a snippet import. */
        boolean refired;
    }

    /** Loading failed with the given exception. */
    @Value
    class FailedToLoadConfigurationEvent {
        Exception exception;
    }
}
