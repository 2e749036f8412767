package com.taldezo.iam.core.misc.plugin.config.activation;

import com.taldezo.iam.core.misc.plugin.config.PluginConfigurationDictionaryFactory;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.framework.misc.AppId;
import com.taldezo.iam.plugin.framework.misc.PluginFramework;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationDictionary;
import com.taldezo.iam.plugin.framework.misc.frompersistence.TranslatedMedusaConfiguration;
import com.taldezo.iam.system.property.IamSystemProperties;

import java.io.File;
import java.util.Objects;
import java.util.Optional;

import lombok.NonNull;

/**
 * Loads the plugin configuration file and finds this application's configuration in it.
 * loadDictionary must run before getPluginConfiguration. Each call replaces the cached
 * configuration.
 */
public class PluginConfigLoader {

    private static final ELogger LOG = ELoggerFactory.getLogger(PluginConfigLoader.class);

    private final AppId applicationId;

    /**
     * cache the loaded translated configuration, to support lookup of default configurations for plugin classes
     */
    private TranslatedMedusaConfiguration loadedConfig;

    public PluginConfigLoader(AppId applicationId) {
        // No null check here. A null id would fail later in getConfig when id() is called.
        this.applicationId = applicationId;
    }

    /**
     * <p>
     * Reads the plugin configuration and returns the tree as {@code PluginConfigurationDictionary} object.
     * </p>
     *
     * @return the configuration object
     * @throws InitializeException thrown if the configuration file cannot be read
     */
    public PluginConfigurationDictionary loadDictionary() throws InitializeException {
        // general configuration loading
        File configFile = IamSystemProperties.getPluginConfig().toFile();
        // These checks come before the reader runs, so a missing or unreadable file gives an
        // InitializeException naming the path.
        if (configFile.isFile() == false) {
            throw new InitializeException(
                    "The configuration file \"" + configFile.getPath() + "\" is not a file or does not exist.");
        }
        if (configFile.canRead() == false) {
            throw new InitializeException(
                    "The configuration file \"" + configFile.getPath() + "\" cannot be read. Permissions?");
        }

        LOG.debug("Loading configuration file \"" + configFile.getAbsolutePath() + "\"");

        // Cached before the dictionary is built. If loadIamApplication throws, the new
        // configuration is still cached.
        loadedConfig = PluginFramework.getTranslatedConfigReader(IamSystemProperties.activeConfigFormat())
                .loadConfig(configFile);
        PluginConfigurationDictionary dictionary = PluginConfigurationDictionaryFactory.loadIamApplication(loadedConfig,
                applicationId);

        LOG.debug("Successfully loaded configuration file \"" + configFile.getAbsolutePath()
                + "\". Looking for application configuration with identifier \"" + applicationId + "\"");

        return dictionary;
    }

    /**
     * Get a base configuration for a given plugin class.
     *
     * @param displayName the plugin name / class to get the base configuration for
     * @return the configuration or {@link Optional#empty()} if none is defined
     */
    public Optional<PluginConfiguration> getPluginConfiguration(String displayName) {
        // Throws NullPointerException until loadDictionary has run. An unknown display name gives
        // an empty result.
        return Optional.ofNullable(Objects.requireNonNull(loadedConfig, "Dictionary must be loaded first")
                .getByDisplayName(displayName));
    }

    /**
     * <p>
     * Return the top level configuration of the IAM application. The configuration to use is derived from the
     * application identifier.
     * </p>
     *
     * @param dictionary the plugin configuration dictionary
     * @return the configuration (may be null, if there is no particular config)
     */
    public PluginConfiguration getConfig(@NonNull PluginConfigurationDictionary dictionary) {
        // The application's top-level configuration is looked up with the application id as its
        // display name. The result is null when there is none.
        PluginConfiguration config = dictionary.getByDisplayName(applicationId.id());

        LOG.debug((config == null ? "DID NOT FIND" : "Found")
                + " application configuration with identifier \"" + applicationId + "\" in configuration file \""
                + IamSystemProperties.getPluginConfig() + "\".");

        return config;
    }
}
