package com.taldezo.iam.login.rest.application.configuration;

import com.taldezo.iam.core.application.configuration.store.user.DatabaseUserStoreProvider;
import com.taldezo.iam.core.misc.impl.persistency.db.contextdata.LegacyContextDataItem;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Util class for the {@link UserSelfInformationConfigValidator}.
 */
public final class UserSelfInformationConfigValidatorHelper {

    /**
     * Holds static helpers only and is not meant to be instantiated.
     */
    private UserSelfInformationConfigValidatorHelper() {
    }

    /**
     * Create a set of all context data names that are configured in the user self information configuration.
     *
     * @param restConfig {@link PluginConfiguration} to read
     * @param env {@link ConfigurationEnvironment} to use
     * @param context {@link ConfigurationContext} to use
     * @return Set of all context data names configured in the user self information plugin
     * @throws PropertyTypeMismatchException if the configuration contains type mismatches
     */
    public static Set<String> getContextDataNamesFromUserSelfInformationConfig(PluginConfiguration restConfig,
                                                                               ConfigurationEnvironment env,
                                                                               ConfigurationContext context)
            throws PropertyTypeMismatchException {
        // A set, because the same name may appear in the default list and in several group lists
        // but only needs to be reported once.
        Set<String> contextDataItemNames = new HashSet<>();
        // Null when no user self-service settings are configured. In that case no names are in use
        // and the empty set is returned.
        PluginConfiguration userProvisioningConfig = PluginPropertyValueReader.effectivePluginPropertyValue(restConfig,
                "userSelfServiceSettings", env, context);
        if (userProvisioningConfig == null) {
            return contextDataItemNames;
        }
        // Null when the self-information service is not configured inside the self-service
        // settings.
        PluginConfiguration userSelfInformationConfig = PluginPropertyValueReader.effectivePluginPropertyValue(
                userProvisioningConfig, "userInformationSelfService", env, context);
        if (userSelfInformationConfig == null) {
            return contextDataItemNames;
        }
        // Default names and the names of all group entries are merged. Their order is irrelevant
        // because the result is a set.
        List<PluginConfiguration> contextDataItemNamesConfigs = getFromDefaultNames(env, context, userSelfInformationConfig);
        contextDataItemNamesConfigs.addAll(getFromGroupSettings(env, context, userSelfInformationConfig));
        for (PluginConfiguration plugin : contextDataItemNamesConfigs) {
            contextDataItemNames.add(StringPropertyValueReader.effectiveStringConfigValue(plugin,
                    "contextDataName", env, context));
        }
        return contextDataItemNames;
    }

    private static List<PluginConfiguration> getFromDefaultNames(ConfigurationEnvironment env, ConfigurationContext context,
                                                                 PluginConfiguration userSelfInformationConfig)
            throws PropertyTypeMismatchException {
        return PluginListPropertyValueReader.effectivePluginListPropertyValue(userSelfInformationConfig,
                UserSelfInformationConfig.CONTEXT_DATA_ITEM_NAMES_PROPERTY_NAME, env, context);
    }

    private static List<PluginConfiguration> getFromGroupSettings(ConfigurationEnvironment env, ConfigurationContext context,
                                                                  PluginConfiguration userSelfInformationConfig)
            throws PropertyTypeMismatchException {
        List<PluginConfiguration> groupSettings = PluginListPropertyValueReader.effectivePluginListPropertyValue(userSelfInformationConfig,
                UserSelfInformationConfig.GROUP_SETTINGS_CONFIG_NAME, env, context);
        List<PluginConfiguration> contextDataItemNamePlugins = new ArrayList<>();
        // Concatenates the name lists of every group entry, whether or not its condition could
        // ever match.
        for (PluginConfiguration groupSetting : groupSettings) {
            contextDataItemNamePlugins.addAll(PluginListPropertyValueReader.effectivePluginListPropertyValue(groupSetting,
                    "contextDataItemNames", env, context));
        }
        return contextDataItemNamePlugins;
    }

    /**
     * Create a set of all context data names that are configured in the user store configuration.
     * <p>
     * If the storeConfig is {@code null} or an empty Optional is returned (user store isn't of type {@link DatabaseUserStoreProvider},
     * no context data names can be returned.
     *  @param storeConfig {@link PluginConfiguration} to read
     * @param env {@link ConfigurationEnvironment} to use
     * @param context {@link ConfigurationContext} to use
     * @return Optional of Set of all context data names configured in the user store configuration or an empty Optional
     *         if the configured user store isn't of type {@link DatabaseUserStoreProvider}
     * @throws PropertyTypeMismatchException if the configuration contains type mismatches
     */
    public static Optional<Set<String>> getContextDataNamesFromUserStoreConfig(@Nullable PluginConfiguration storeConfig,
                                                                               ConfigurationEnvironment env,
                                                                               ConfigurationContext context)
            throws PropertyTypeMismatchException {
        // Accumulates names from both contextDataColumns and additionalContextData.
        Set<String> contextDataItemNames = new HashSet<>();
        // A missing store gives a present but empty set. This differs from the empty Optional for
        // non-database stores, which means the names cannot be determined.
        if (storeConfig == null) {
            return Optional.of(contextDataItemNames);
        }
        // Only the database user store exposes context data columns that can be read here.
        if (!DatabaseUserStoreProvider.class.getCanonicalName().equals(storeConfig.getPluginClassName())) {
            return Optional.empty();
        }
        PluginConfiguration dbUserPersisterConfig = PluginPropertyValueReader.effectivePluginPropertyValue(storeConfig, "databaseUserPersister", env, context);
        List<PluginConfiguration> contextDataColumnConfigs = PluginListPropertyValueReader.effectivePluginListPropertyValue(dbUserPersisterConfig, "contextDataColumns", env, context);
        for (PluginConfiguration plugin : contextDataColumnConfigs) {
            // Legacy items keep the name as a plain string property. Newer items wrap it in a
            // nested plugin, which has its own contextDataName string property.
            if (isLegacyContextDataItem(plugin)) {
                contextDataItemNames.add(StringPropertyValueReader.effectiveStringConfigValue(plugin, "contextDataName", env, context));
            } else {
                PluginConfiguration contextDataItemNameConfig = PluginPropertyValueReader.effectivePluginPropertyValue(plugin, "contextDataName", env, context);
                contextDataItemNames.add(StringPropertyValueReader.effectiveStringConfigValue(contextDataItemNameConfig, "contextDataName", env, context));
            }
        }
        // Additional context data entries carry their name under "name", not "contextDataName".
        List<PluginConfiguration> additionalContextDataColumnConfigs = PluginListPropertyValueReader.effectivePluginListPropertyValue(dbUserPersisterConfig, "additionalContextData", env, context);
        for (PluginConfiguration plugin : additionalContextDataColumnConfigs) {
            contextDataItemNames.add(StringPropertyValueReader.effectiveStringConfigValue(plugin, "name", env, context));
        }
        return Optional.of(contextDataItemNames);
    }

    /**
     * Matches only the exact class name, so subclasses of LegacyContextDataItem take the
     * nested-plugin path.
     */
    private static boolean isLegacyContextDataItem(PluginConfiguration plugin) {
        return LegacyContextDataItem.class.getName().equals(plugin.getPluginClassName());
    }

}
