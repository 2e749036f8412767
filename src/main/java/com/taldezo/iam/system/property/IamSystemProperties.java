/*
 * Exposes IAM settings held in JVM system properties as typed values: paths are made absolute,
 * booleans parsed, and empty strings treated as unset. Most getters go through
 * getInitializedSystemProperty, which throws IllegalStateException when a property is unset and
 * the marker iam.internal.properties.initialized is not "true", so the settings and the marker
 * must be published before any getter runs; the license, shortname mappings, analytics mode and
 * log label getters skip that check. Getters without a default then throw NoSuchElementException
 * via orElseThrow. Config file names follow iam.config.format: "yaml" selects the YAML names, any
 * other value or none the XML ones.
 */
package com.taldezo.iam.system.property;

import com.taldezo.iam.system.analytics.AnalyticsMigrationMode;
import com.taldezo.iam.system.analytics.AnalyticsMode;
import com.taldezo.iam.system.config.ConfigFormat;

import java.net.URI;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public final class IamSystemProperties {
    public final static String XML_CONFIG_FILE_BASE_NAME = "medusa-configuration";
    public final static String XML_CONFIG_FILE_BASE_EXTENSION = (".xml");

    public final static String YAML_CONFIG_FILE_BASE_NAME = "iam-config";
    public final static String YAML_CONFIG_FILE_BASE_EXTENSION = (".yaml");
    /**
     * Default directory name, resolved against the config directory when iam.activated-configs.dir
     * is not set.
     */
    public final static String ACTIVATED_CONFIGS_DIR_NAME = ".activated-configs";
    /**
     * Compared with equals, so only lowercase "yaml" in iam.config.format enables YAML.
     */
    public final static String YAML_FORMAT_IDENTIFIER = "yaml";
    public final static String INSTANCE_XML_PLUGIN_CONFIG_FILE_NAME = XML_CONFIG_FILE_BASE_NAME + XML_CONFIG_FILE_BASE_EXTENSION;
    public final static String INSTANCE_YAML_PLUGIN_CONFIG_FILE_NAME = YAML_CONFIG_FILE_BASE_NAME + YAML_CONFIG_FILE_BASE_EXTENSION;
    public final static String YAML_CONFIG_SNIPPET_FILE_NAME = "iam-config-snippet" + YAML_CONFIG_FILE_BASE_EXTENSION;

    public static final String PLUGIN_CONFIG_FORMAT = "iam.config.format";

    public static final String SENSITIVE_VALUES_CONFIG = "iam.sensitive-values.config";

    public static final String LUA_SOCKET_DIRECTORY_PROPERTY = "iam.scriptable.lua.socket.dir";
    public static final String SHORTNAME_MAPPINGS_KEY = "iam.internal.config.shortname.mappings.dir";

    public static final String LICENSE = "iam.license";

    private static final String INSTANCES_DIR_NAME = "instances";

    private static final String IAM_MODULES = "iam.modules";
    private static final String INSTANCE_NAME = "iam.instance.name";
    private static final String ROOT_DIR = "iam.rootdir";
    private static final String WORK_DIR = "iam.workdir";
    private static final String CONFIG = "iam.config";
    private static final String ACTIVATED_CONFIGS_DIR = "iam.activated-configs.dir";
    private static final String ENVIRONMENT_ID = "iam.environment.id";
    private static final String IAM_MODE = "iam.mode";
    private static final String AUDIT_LOGGER_ENABLED = "iam.audit-log.signing.enabled";
    private static final String AUDIT_LOGGER_CONFIG = "iam.audit-log.signing.config";
    private static final String SERVICECONTAINER_URL_PATH = "iam.service-container.url.path";
    private static final String CONFIG_TEMPLATES = "iam.internal.config.template.dir";
    private static final String H2_JDBC_URL = "iam.h2.jdbc.url";
    private static final String H2_JDBC_USER = "iam.h2.jdbc.user";
    private static final String H2_JDBC_PASSWORD = "iam.h2.jdbc.password";
    private static final String LOG_LABEL = "iam.log.label";
    private static final String OLD_CONFIG_EDITOR_ENABLED = "iam.config-editor.enabled";
    private static final String OLD_CONFIG_EDITOR_STANDALONE = "iam.config-editor.standalone";
    private static final String DISABLE_ANALYTICS_OVERRIDE = "iam.analytics.disabled";
    private static final String LUA_BINARY_PATH = "iam.internal.scripting.lua.binary";
    private static final String LUA_LIBRARY_ENTRY_POINT = "iam.internal.scripting.lua.entrypoint";
    private static final String LUA_BUNDLED_SCRIPT_LIBRARIES = "iam.internal.scripting.lua.path";
    private static final String LUA_BUNDLED_SHARED_OBJECT_LIBRARIES = "iam.internal.scripting.lua.cpath";
    private static final String STRUCTURED_LOG_FILE_DIR = "iam.log.structured-file.dir";

    // Environment variable (not a system property) marking a run inside the docker image.
    private static final String IAM_INTERNAL_DOCKER = "IAM_INTERNAL_DOCKER";
    private static final String ANALYTICS_MODE = "iam.analytics.mode";
    private static final String IAM_METRICS_PORT = "iam.metrics.port";
    /**
     * Marker that must be "true" before an unset property may be read; see checkInitialized.
     */
    private static final String IAM_PROPERTIES_INITIALIZED = "iam.internal.properties.initialized";

    public static Path getRootDirectory() {
        // Throws IllegalStateException if unset before initialization, or NoSuchElementException
        // if unset or empty afterwards.
        return getInitializedSystemProperty(ROOT_DIR).map(IamSystemProperties::toPath).orElseThrow();
    }

    public static Path getWorkDirectory() {
        return getInitializedSystemProperty(WORK_DIR).map(IamSystemProperties::toPath).orElseThrow();
    }

    public static Path getInstancesDirectory() {
        return getRootDirectory().resolve(INSTANCES_DIR_NAME);
    }

    public static String getInstanceName() {
        return getInitializedSystemProperty(INSTANCE_NAME).orElseThrow();
    }

    public static Path getPluginConfig() {
        // Both branches resolve inside getConfigDirectory, so its XML-named iam.config check
        // applies even in YAML mode.
        return isYAMLConfigFormatEnabled() ? getYAMLPluginConfigPath() : getXMLPluginConfigPath();
    }

    public static String getPluginConfigBaseName() {
        return isYAMLConfigFormatEnabled() ? YAML_CONFIG_FILE_BASE_NAME : XML_CONFIG_FILE_BASE_NAME;
    }

    public static String getPluginConfigBaseName(ConfigFormat format) {
        // Any format other than YAML_FORMAT, including null, gives the XML base name.
        return format == ConfigFormat.YAML_FORMAT ? YAML_CONFIG_FILE_BASE_NAME : XML_CONFIG_FILE_BASE_NAME;
    }

    public static String getPluginConfigExtension() {
        return isYAMLConfigFormatEnabled() ? YAML_CONFIG_FILE_BASE_EXTENSION : XML_CONFIG_FILE_BASE_EXTENSION;
    }

    public static Path getActiveInstanceDirectory() {
        return getInstancesDirectory().resolve(getInstanceName());
    }

    public static Path getConfigDirectory() {
        // iam.config holds the XML plugin config path; endsWith compares whole trailing path
        // elements, so "x-medusa-configuration.xml" fails the check.
        Path pluginConfig = getInitializedSystemProperty(CONFIG).map(IamSystemProperties::toPath).orElseThrow();
        if (!pluginConfig.endsWith(INSTANCE_XML_PLUGIN_CONFIG_FILE_NAME)) {
            throw new AssertionError("Plugin configuration file must be named \"" + INSTANCE_XML_PLUGIN_CONFIG_FILE_NAME +
                    "\": " + pluginConfig);
        }
        // toPath already made the path absolute, so resolve returns its parent unchanged;
        // getRootDirectory is still evaluated first and throws if the root is unset.
        return getRootDirectory().resolve(pluginConfig.getParent());
    }

    public static Path getPluginConfigDraft() {
        if (isYAMLConfigFormatEnabled()) {
            // The draft sits beside the live file with a ".draft" prefix, e.g.
            // ".draftiam-config.yaml".
            return getConfigDirectory().resolve(".draft" + INSTANCE_YAML_PLUGIN_CONFIG_FILE_NAME);
        }
        return getConfigDirectory().resolve(".draft" + INSTANCE_XML_PLUGIN_CONFIG_FILE_NAME);
    }

    private static Path getXMLPluginConfigPath() {
        return getConfigDirectory().resolve(INSTANCE_XML_PLUGIN_CONFIG_FILE_NAME);
    }

    private static Path getYAMLPluginConfigPath() {
        return getConfigDirectory().resolve(INSTANCE_YAML_PLUGIN_CONFIG_FILE_NAME);
    }

    public static Optional<Path> getActivatedConfigsDirectory() {
        // If activated-configs is set to a non-empty string, then configs are persisted.
        // If activated-configs is set to an empty string, then configs are not persisted.
        // If activated-configs is not set, then persistence is set to the default.
        if (System.getProperty(ACTIVATED_CONFIGS_DIR) == null) {
            // ensure properties are initialized when accessed
            checkInitialized(ACTIVATED_CONFIGS_DIR);
        }
        // Stripping turns a whitespace-only value into empty, which also disables persistence.
        Optional<String> dir = Optional.ofNullable(System.getProperty(ACTIVATED_CONFIGS_DIR)).map(String::strip);
        if (dir.isPresent() && dir.get().isEmpty()) { // persistence disabled
            return Optional.empty();
        }
        // A relative value resolves under the config directory, e.g. "activated" → <config
        // dir>/activated, while an absolute value is used as is.
        return Optional.of(getConfigDirectory().resolve(dir.orElse(ACTIVATED_CONFIGS_DIR_NAME)));
    }

    public static Optional<Path> getLicense() {
        // Reads without the initialization check, so an unset license yields empty even before
        // properties are initialized.
        return getNonEmptySystemProperty(LICENSE).map(IamSystemProperties::toPath);
    }

    public static Optional<String> getInstanceEnvironment() {
        return getInitializedSystemProperty(ENVIRONMENT_ID);
    }

    public static Optional<URI> getSensitiveValuesConfig() {
        // URI.create throws IllegalArgumentException on a malformed value.
        return getInitializedSystemProperty(SENSITIVE_VALUES_CONFIG).map(URI::create);
    }

    public static boolean isStrictMode() {
        // Only "strict" in any letter case enables strict mode; any other value means false.
        return getInitializedSystemProperty(IAM_MODE).map("STRICT"::equalsIgnoreCase).orElse(false);
    }

    public static Optional<Path> getAuditLoggerConfig() {
        // Boolean.parseBoolean treats anything but "true" in any case as false, so the config path
        // is read and returned only for an explicit true.
        boolean enabled = getInitializedSystemProperty(AUDIT_LOGGER_ENABLED)
                .map(Boolean::parseBoolean)
                .orElse(false);
        return enabled
                ? getInitializedSystemProperty(AUDIT_LOGGER_CONFIG).map(IamSystemProperties::toPath)
                : Optional.empty();
    }

    public static Optional<Path> getConfigTemplates() {
        return getInitializedSystemProperty(CONFIG_TEMPLATES).map(IamSystemProperties::toPath);
    }

    public static Optional<Path> getShortnameMappingsDir() {
        return getNonEmptySystemProperty(SHORTNAME_MAPPINGS_KEY).map(IamSystemProperties::toPath);
    }

    public static AnalyticsMigrationMode getAnalyticsMigrationMode() {
        // A non-empty iam.analytics.mode is converted by AnalyticsMode.toAnalyticsMode and then
        // mapped; an empty result from either step, or an unset property, gives UNDEFINED, without
        // the initialization check.
        return getNonEmptySystemProperty(ANALYTICS_MODE)
                .flatMap(AnalyticsMode::toAnalyticsMode)
                .map(AnalyticsMigrationMode::fromAnalyticsMode)
                .orElse(AnalyticsMigrationMode.UNDEFINED);
    }

    public static Optional<String> getServiceContainerUrlPath() {
        return getInitializedSystemProperty(SERVICECONTAINER_URL_PATH);
    }

    public static String getEmbeddedH2JdbcUrl() {
        // These defaults apply only after initialization; before it an unset property throws
        // instead.
        return getInitializedSystemProperty(H2_JDBC_URL).orElse("jdbc:h2:tcp://localhost:9001/iamdb");
    }

    public static String getEmbeddedH2JdbcUser() {
        return getInitializedSystemProperty(H2_JDBC_USER).orElse("airlock");
    }


    public static String getEmbeddedH2JdbcPassword() {
        return getInitializedSystemProperty(H2_JDBC_PASSWORD).orElse("password");
    }

    public static Optional<String> getLogLabel() {
        return getNonEmptySystemProperty(LOG_LABEL);
    }

    public static boolean isOldConfigEditorEnabled() {
        // Defaults to true when unset, unlike the other boolean flags here, so only a set value
        // other than "true" disables it.
        return getInitializedSystemProperty(OLD_CONFIG_EDITOR_ENABLED).map(Boolean::parseBoolean).orElse(true);
    }

    public static boolean isOldConfigEditorStandalone() {
        return getInitializedSystemProperty(OLD_CONFIG_EDITOR_STANDALONE).map(Boolean::parseBoolean).orElse(false);
    }

    public static boolean isYAMLConfigFormatEnabled() {
        // Any other value, including "YAML" or "xml", selects XML; the value is not validated
        // against ConfigFormat.
        return getInitializedSystemProperty(PLUGIN_CONFIG_FORMAT).map(YAML_FORMAT_IDENTIFIER::equals).orElse(false);
    }

    public static ConfigFormat activeConfigFormat() {
        return isYAMLConfigFormatEnabled() ? ConfigFormat.YAML_FORMAT : ConfigFormat.XML_FORMAT;
    }

    public static boolean hasDisableAnalyticsOverride() {
        return getInitializedSystemProperty(DISABLE_ANALYTICS_OVERRIDE).map(Boolean::parseBoolean).orElse(false);
    }

    public static boolean isRunningInDocker() {
        // Skips the initialization check; an unset variable gives false.
        return Boolean.parseBoolean(System.getenv(IAM_INTERNAL_DOCKER));
    }

    public static Optional<Path> getStructuredLogFileDirectory() {
        return getInitializedSystemProperty(STRUCTURED_LOG_FILE_DIR).map(IamSystemProperties::toPath);
    }

    /**
     * These Lua getters have no default: unset or empty throws NoSuchElementException after
     * initialization.
     */
    public static Path getLuaBinaryPath() {
        return getInitializedSystemProperty(LUA_BINARY_PATH).map(IamSystemProperties::toPath).orElseThrow();
    }

    public static Path getLuaLibraryEntryPoint() {
        return getInitializedSystemProperty(LUA_LIBRARY_ENTRY_POINT).map(IamSystemProperties::toPath).orElseThrow();
    }

    public static List<Path> getLuaBundledScriptLibrariesPaths() {
        return getInitializedSystemProperty(LUA_BUNDLED_SCRIPT_LIBRARIES).map(IamSystemProperties::splitLuaPaths).orElseThrow();
    }

    public static List<Path> getLuaBundledSharedObjectsPaths() {
        return getInitializedSystemProperty(LUA_BUNDLED_SHARED_OBJECT_LIBRARIES).map(IamSystemProperties::splitLuaPaths).orElseThrow();
    }

    // Scriptable plugin specifics

    public static Path getLuaSocketDirectoryProperty() {
        return getInitializedSystemProperty(LUA_SOCKET_DIRECTORY_PROPERTY).map(IamSystemProperties::toPath).orElseThrow();
    }

    public static boolean isMetricsEnabled() {
        // Only presence is checked; the port is not parsed, so any non-empty string enables
        // metrics.
        return getInitializedSystemProperty(IAM_METRICS_PORT).isPresent();
    }

    private static List<Path> splitLuaPaths(String pathString) {
        // Splits on ";" and makes each part absolute, e.g. "lib;ext" → [<cwd>/lib, <cwd>/ext];
        // split drops a trailing ";", but an empty middle part becomes the working directory
        // itself.
        return Arrays.stream(pathString.split(";")).map(IamSystemProperties::toPath).toList();
    }

    private static Optional<String> getInitializedSystemProperty(String key) {
        // The check runs only for unset keys, so a set property is readable before initialization,
        // and an unset one afterwards yields empty.
        if (System.getProperty(key) == null) {
            // ensure properties are initialized when accessed
            checkInitialized(key);
        }
        return getNonEmptySystemProperty(key);
    }

    private static Optional<String> getNonEmptySystemProperty(String key) {
        // Treats unset and empty alike; whitespace is not stripped, so " " counts as present.
        return Optional.of(System.getProperty(key, "")).filter(it -> !it.isEmpty());
    }

    private static void checkInitialized(String property) {
        // Fails unless the marker equals exactly "true"; the message names the property that
        // triggered the check.
        if (!"true".equals(System.getProperty(IAM_PROPERTIES_INITIALIZED))) {
            throw new IllegalStateException("IAM Properties not initialized while attempting to load property: " +
                    property);
        }
    }

    private static Path toPath(String path) {
        // Relative values resolve against the JVM's current working directory.
        return Path.of(path).toAbsolutePath();
    }

    private IamSystemProperties() {
        throw new AssertionError();
    }
}
