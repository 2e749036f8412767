/*
 * Reads the config-editor's four settings from JVM system properties into a map keyed by the
 * nested enum. A key that is absent or blank after trimming falls back to that constant's default.
 * The shared instance from configEditorProperties() is built from System.getProperties() when the
 * class initialises, so later changes to system properties do not reach it; the package-private
 * constructor lets tests supply their own Properties. Each getter parses the stored string on
 * every call.
 */
package com.taldezo.iam.configeditor.shared.application;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Access to the properties passed to the config-editor upon startup.
 */
public final class ConfigEditorProperties {

    private static final ELogger LOG = ELoggerFactory.getLogger(ConfigEditorProperties.class);
    /**
     * Static fields initialise in textual order, and this constructor logs through LOG, so LOG
     * must stay declared above this line or it would still be null here.
     */
    private static final ConfigEditorProperties DEFAULT_INSTANCE = new ConfigEditorProperties(System.getProperties());

    private final Map<ConfigEditorProperty, String> properties;

    public static ConfigEditorProperties configEditorProperties() {
        return DEFAULT_INSTANCE;
    }

    @VisibleForTesting
    @SuppressFBWarnings("SING_SINGLETON_HAS_NONPRIVATE_CONSTRUCTOR")
    ConfigEditorProperties(Properties systemProperties) {
        properties = loadConfigEditorProperties(systemProperties);
    }

    public Duration getActivationTimeout() {
        // The value is whole seconds, so the default "20" gives 20 seconds. A non-numeric value
        // throws NumberFormatException when this getter is called, not when the properties are
        // loaded.
        return Duration.ofSeconds(Long.parseLong(properties.get(ConfigEditorProperty.ACTIVATION_TIMEOUT)));
    }

    public boolean getValidationDefault() {
        // Boolean.parseBoolean yields true only for "true" in any letter case, so a value such as
        // "yes" or "1" reads as false.
        return Boolean.parseBoolean(properties.get(ConfigEditorProperty.VALIDATION_DEFAULT));
    }

    public boolean getPluginTrackingDefault() {
        return Boolean.parseBoolean(properties.get(ConfigEditorProperty.PLUGIN_TRACKING_DEFAULT));
    }

    public boolean isShowVariables() {
        return Boolean.parseBoolean(properties.get(ConfigEditorProperty.SHOW_VARIABLES));
    }

    private static Map<ConfigEditorProperty, String> loadConfigEditorProperties(Properties systemProperties) {
        // Every enum constant gets an entry, so get() on this map returns a non-null string for
        // each constant.
        Map<ConfigEditorProperty, String> configEditorProperties = Arrays.stream(ConfigEditorProperty.values())
            .collect(Collectors.toMap(Function.identity(), p -> getProperty(systemProperties, p)));
        LOG.debug("Loaded config editor properties: " + Joiner.on(",").withKeyValueSeparator("=").join(configEditorProperties));
        return configEditorProperties;
    }

    private static String getProperty(Properties properties, ConfigEditorProperty property) {
        // A value of "   " trims to null, which empties the Optional and selects the default. A
        // value of " 30 " becomes "30".
        return Optional.ofNullable(properties.getProperty(property.key())).map(StringUtils::trimToNull)
            .orElse(property.defaultValue());
    }

    enum ConfigEditorProperty {
        ACTIVATION_TIMEOUT("iam.config-editor.activation.timeout", "20"),
        VALIDATION_DEFAULT("iam.config-editor.validation.default", "true"),
        PLUGIN_TRACKING_DEFAULT("iam.config-editor.plugin-tracking.default", "false"),
        SHOW_VARIABLES("iam.config-editor.show-variables", "false");

        private final String key;
        private final String defaultValue;

        ConfigEditorProperty(String key, String defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        /**
         * @return the property key
         */
        public String key() {
            return key;
        }

        /**
         * @return the default value for this property
         */
        public String defaultValue() {
            return defaultValue;
        }
    }

}
