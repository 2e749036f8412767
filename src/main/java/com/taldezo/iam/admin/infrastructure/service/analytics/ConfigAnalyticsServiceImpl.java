/*
 * Produces an analytics snapshot of the plugin configuration with identifying and free-text data
 * removed. retrieveConfig loads the configuration through ConfigProvider and builds a new
 * top-level element that carries the version fields and every top-level plugin after redaction. It
 * then turns that element into a generic map by writing YAML to memory and reading it back.
 * Redaction changes each plugin in place: identifiers and display names become short SHA-256
 * hashes, comments are dropped, and properties are rebuilt with free-text values replaced by a
 * placeholder. Which properties count as free text is decided by reflecting on the plugin's
 * implementation class and its property annotations.
 */
package com.taldezo.iam.admin.infrastructure.service.analytics;

import com.taldezo.iam.admin.application.service.license.ConfigAnalyticsService;
import com.taldezo.iam.admin.domain.model.analytics.ConfigAnalytics;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.core.domain.model.http.digest.SHA256MessageDigestFactory;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PluginClassLoadingException;
import com.taldezo.iam.plugin.framework.application.service.ConfigReader;
import com.taldezo.iam.plugin.framework.application.service.ConfigWriter;
import com.taldezo.iam.plugin.framework.domain.model.ConfigRoot;
import com.taldezo.iam.plugin.framework.domain.model.MedusaConfigurationElement;
import com.taldezo.iam.plugin.framework.domain.model.Plugin;
import com.taldezo.iam.plugin.framework.domain.model.property.PluginListProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.PluginMapProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.PluginProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.Property;
import com.taldezo.iam.plugin.framework.domain.model.property.SimpleListProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.SimpleProperty;
import com.taldezo.iam.plugin.framework.infrastructure.io.YamlConfigReader;
import com.taldezo.iam.plugin.framework.infrastructure.io.YamlConfigWriter;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginLoader;
import com.taldezo.iam.plugin.impl.cache.PluginClassCache;
import com.google.common.base.Strings;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SequencedMap;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.codec.binary.Base64;

@SuppressWarnings("java:S6813")
public class ConfigAnalyticsServiceImpl implements ConfigAnalyticsService {

    private static final ELogger LOG = ELoggerFactory.getLogger(ConfigAnalyticsServiceImpl.class);
    /**
     * Identifiers of all ConfigRoot constants; a plugin name or template equal to one of these
     * stays readable instead of being hashed.
     */
    private static final List<String> ROOT_MODULES = Stream.of(ConfigRoot.values()).map(ConfigRoot::getIdentifier).toList();
    private static final String REDACTED_PLACEHOLDER = "[redacted]";

    /**
     * Resolved on every retrieveConfig call, and ConfigProvider reads the file on each call, so
     * each snapshot reflects the configuration as read at that moment.
     */
    private final Provider<ConfigProvider> configLoader;

    @Inject
    public ConfigAnalyticsServiceImpl(Provider<ConfigProvider> configLoader) {
        this.configLoader = configLoader;
    }

    @Override
    public ConfigAnalytics retrieveConfig() {
        // The loaded element is not deep-copied: the new element receives the same plugin
        // instances, with their fields overwritten by the redaction steps.
        MedusaConfigurationElement originalConfig = configLoader.get().retrieveConfig();
        MedusaConfigurationElement config = configWithoutSensitiveData(originalConfig);
        // Converting through YAML hands ConfigAnalytics plain maps and lists instead of the
        // framework's model types.
        Map<?, ?> configAsMap = asMap(config);
        return new ConfigAnalytics(configAsMap);
    }

    private MedusaConfigurationElement configWithoutSensitiveData(MedusaConfigurationElement originalConfig) {
        MedusaConfigurationElement processedConfig = new MedusaConfigurationElement();
        // A configuration without an IAM version is rejected with a FailureException instead of
        // producing a snapshot without one.
        processedConfig.setIamVersion(originalConfig.getIamVersion()
                .orElseThrow(() -> new FailureException("missing version in config")));
        processedConfig.setSchemaVersion(originalConfig.getSchemaVersion());
        // Plugins are taken in whatever order allPluginsInArbitraryOrder yields, and each is
        // redacted before it is attached as a top-level plugin.
        StreamSupport.stream(originalConfig.allPluginsInArbitraryOrder().spliterator(), false)
                .map(this::pluginWithoutSensitiveData)
                .forEach(processedConfig::addToplevelPlugin);
        return processedConfig;
    }

    private Plugin pluginWithoutSensitiveData(Plugin plugin) {
        // Returns the same instance it received, so the originally loaded configuration object is
        // altered as well.
        redactTopLevelPluginFields(plugin);
        redactProperties(plugin);
        return plugin;
    }

    private static void redactTopLevelPluginFields(Plugin plugin) {
        // Comments are free text, so they are dropped entirely rather than hashed.
        plugin.setComment(null);
        // uuid and uuidRef go through the same deterministic hash, so a reference that matched a
        // uuid before still matches it afterwards.
        if (plugin.getUuid().isPresent()) {
            plugin.setUuid(hash(plugin.getUuid().get()));
        }
        if (plugin.getUuidRef().isPresent()) {
            plugin.setUuidRef(hash(plugin.getUuidRef().get()));
        }
        // Names and templates use hashDisplayName, which leaves root module identifiers readable.
        if (plugin.getName().isPresent()) {
            plugin.setName(hashDisplayName(plugin.getName().get()));
        }
        if (plugin.getTemplate().isPresent()) {
            plugin.setTemplate(hashDisplayName(plugin.getTemplate().get()));
        }
    }

    private static String hashDisplayName(String displayName) {
        if (ROOT_MODULES.contains(displayName)) {
            return displayName;
        }
        return hash(displayName);
    }

    private static String hash(String text) {
        // A fresh digest is created per call, and equal inputs always give equal outputs across
        // the whole snapshot.
        MessageDigest messageDigest = new SHA256MessageDigestFactory().create();
        messageDigest.update(text.getBytes(StandardCharsets.UTF_8));
        // SHA-256 yields 32 bytes, which URL-safe Base64 without padding encodes as 43 characters;
        // only the first 16 are kept, i.e. 96 bits of the digest.
        return Base64.encodeBase64URLSafeString(messageDigest.digest())
                .substring(0, 16);
    }

    private static void redactProperties(Plugin plugin) {
        // The redacted copies are built before anything is removed, because they are derived from
        // the plugin's current properties.
        List<Property> redactedProperties = getRedactedProperties(plugin);
        // All existing properties are replaced by the rebuilt ones; when the plugin class could
        // not be resolved the rebuilt list is empty, so nothing is added back.
        plugin.getProperties().forEach(plugin::removeProperty);
        redactedProperties.forEach(plugin::addProperty);
    }

    private static List<Property> getRedactedProperties(Plugin plugin) {
        // The plugin type is treated as a class name; a missing type or a class that fails to load
        // yields no class.
        Optional<Class<?>> pluginClass = plugin.getType().flatMap(ConfigAnalyticsServiceImpl::getPluginClass);
        if (pluginClass.isEmpty()) {
            return Collections.emptyList();
        }
        // Property names are matched against these field names, so only a field whose name equals
        // a property name affects the result.
        Collection<Field> fields = collectAllFields(pluginClass.get());
        List<String> sensitiveFieldnames = fields.stream()
            .filter(ConfigAnalyticsServiceImpl::isSensitive)
            .map(Field::getName)
            .toList();
        // Every property is rebuilt, not just sensitive ones, because environment, context and
        // variable references are redacted on all of them.
        return plugin.getProperties().stream()
                .map(property -> propertyWithoutSensitiveData(property, sensitiveFieldnames))
                .toList();
    }

    // We currently treat all leaf properties as sensitive. Exceptions included in this method are simple property types that
    // do not allow the user to set any arbitrary string.
    private static boolean isSensitive(Field field) {
        // A string field is sensitive only when it has no allowedValues; with allowedValues such
        // as A and B the value comes from a fixed set and is kept.
        if (field.isAnnotationPresent(StringProperty.class)) {
            StringProperty property = Objects.requireNonNull(field.getAnnotation(StringProperty.class));
            return property.allowedValues().length == 0;
        }
        if (field.isAnnotationPresent(StringListProperty.class)) {
            StringListProperty property = Objects.requireNonNull(field.getAnnotation(StringListProperty.class));
            return property.allowedValues().length == 0;
        }
        // Any other field, including one with no property annotation, counts as sensitive unless
        // it is a boolean or enum property.
        return !isSafeSimpleProperty(field);
    }

    private static boolean isSafeSimpleProperty(Field field) {
        return field.isAnnotationPresent(BooleanProperty.class) || field.isAnnotationPresent(EnumProperty.class);
    }

    private static Property propertyWithoutSensitiveData(Property property, List<String> sensitiveSimpleProperties) {
        // Only simple and simple-list values are checked against the sensitive names; a name not
        // in the list keeps its value as is.
        if (property instanceof SimpleProperty simpleProperty) {
            String value = simpleProperty.getValue().orElse(null);
            if (sensitiveSimpleProperties.contains(property.getName())) {
                // replaceSensitive keeps null and empty values, so the output still shows whether
                // a value was set.
                value = replaceSensitive(value);
            }
            // Environment and context ids are hashed and any variable reference is replaced,
            // whether or not the property itself is sensitive.
            return new SimpleProperty(property.getName(), value, mapEnv(property), mapContext(property), mapVariable(property), null);
        }
        if (property instanceof SimpleListProperty simpleListProperty) {
            List<String> values = simpleListProperty.getValues();
            if (sensitiveSimpleProperties.contains(property.getName())) {
                values = simpleListProperty.getValues().stream().map(ConfigAnalyticsServiceImpl::replaceSensitive).toList();
            }
            return new SimpleListProperty(property.getName(), values, mapEnv(property), mapContext(property),
                     mapVariable(property));
        }
        if (property instanceof PluginListProperty pluginListProperty) {
            // Nested plugin lists and single plugin values are passed through unchanged; only the
            // name and reference fields are rebuilt.
            return new PluginListProperty(property.getName(), pluginListProperty.getPlugins(), mapEnv(property),  mapContext(property), mapVariable(property));
        }
        if (property instanceof PluginMapProperty pluginMapProperty) {
            // Map keys may be user-chosen text, so they are replaced by positional names while the
            // plugin values are kept.
            return new PluginMapProperty(property.getName(), redactKeys(pluginMapProperty), mapEnv(property), mapContext(property), mapVariable(property));
        }
        if (property instanceof PluginProperty pluginProperty) {
            return new PluginProperty(property.getName(), pluginProperty.getValue().orElse(null), mapEnv(property), mapContext(property), mapVariable(property));
        }
        // Any other Property subtype fails the whole retrieveConfig call with a FailureException.
        throw new FailureException("unknown property type: " + property.getClass().getName());
    }

    private static SequencedMap<String, Plugin> redactKeys(PluginMapProperty pluginMapProperty) {
        LinkedHashMap<String, Plugin> result = new LinkedHashMap<>();
        // Keys follow the map's encounter order: entries keyed db and ldap become key0 and key1,
        // so order survives but names do not.
        List<Map.Entry<String, Plugin>> entries = pluginMapProperty.getPluginMap().sequencedEntrySet().stream().toList();
        for (int i = 0; i < entries.size(); ++i) {
            result.put("key" + i, entries.get(i).getValue());
        }
        return result;
    }

    private static String replaceSensitive(String value) {
        // Null and empty strings pass through, e.g. an empty value stays empty while secret
        // becomes the placeholder.
        if (Strings.isNullOrEmpty(value)) {
            return value;
        }
        return REDACTED_PLACEHOLDER;
    }

    private static String mapVariable(Property property) {
        // A variable reference is treated like a sensitive value: replaced when present, null when
        // absent.
        return replaceSensitive(property.getVariable().orElse(null));
    }

    private static String mapContext(Property property) {
        // Context and environment ids are hashed rather than replaced, so properties sharing one
        // id still share the same hashed value.
        return property.getContext().map(ConfigAnalyticsServiceImpl::hash).orElse(null);
    }

    private static String mapEnv(Property property) {
        return property.getEnvId().map(ConfigAnalyticsServiceImpl::hash).orElse(null);
    }

    private static Optional<Class<?>> getPluginClass(String className) {
        // A load failure is logged at info level and turns into an empty result, for which
        // getRedactedProperties returns no properties.
        try {
            return Optional.of(PluginLoader.loadClass(className));
        } catch (InitializeException e) {
            LOG.info(e.getMessage());
            return Optional.empty();
        }
    }

    private static Collection<Field> collectAllFields(Class<?> pluginClass) {
        // A failure to collect fields is logged at info level and yields an empty collection, so
        // no field name is marked sensitive.
        try {
            return PluginClassCache.collectAllFields(pluginClass, true);
        } catch (PluginClassLoadingException e) {
            LOG.info(e.getMessage());
            return Collections.emptyList();
        }
    }

    private static Map<?, ?> asMap(MedusaConfigurationElement config) {
        // The element is serialised to an in-memory buffer and parsed back by yamlToMap; no file
        // is written.
        ByteArrayOutputStream yamlStream = new ByteArrayOutputStream();
        try {
            new YamlConfigWriter().write(config, yamlStream);
        } catch (ConfigWriter.ConfigWriterException e) {
            // Writer and reader errors both surface as FailureException, so callers see a single
            // failure type.
            throw new FailureException(e);
        }
        return yamlToMap(yamlStream);
    }

    private static Map<?, ?> yamlToMap(ByteArrayOutputStream yaml) {
        try {
            return YamlConfigReader.readToMap(new ByteArrayInputStream(yaml.toByteArray()));
        } catch (ConfigReader.ConfigLoaderException e) {
            throw new FailureException(e);
        }
    }
}
