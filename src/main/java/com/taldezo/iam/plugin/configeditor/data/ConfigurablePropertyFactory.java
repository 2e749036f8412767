/*
 * Builds the editable properties for one plugin configuration within a given environment and
 * context. It resolves the plugin class, collects its fields, and asks FieldProcessors for a
 * property processor for each field. Each field that has a processor is wrapped in a
 * PropertyAdapter bound to the configuration, environment and context, and then in a
 * ConfigurableProperty. If the class cannot be resolved, the failure is logged and the result is
 * an empty list. A field whose annotation cannot be processed is logged and skipped, so the other
 * fields are still returned.
 */
package com.taldezo.iam.plugin.configeditor.data;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PluginClassLoadingException;
import com.taldezo.iam.plugin.api.util.PropertyAnnotationException;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.misc.processor.FieldProcessors;
import com.taldezo.iam.plugin.framework.misc.processor.PropertyProcessor;
import com.taldezo.iam.plugin.impl.cache.PluginClassCache;
import com.google.common.collect.Lists;

import jakarta.annotation.Nullable;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Constructs a List of {@link ConfigurableProperty} from a {@link MutablePluginConfiguration}.
 */
public class ConfigurablePropertyFactory {
    /**
     * Only configuration errors are written here: unresolved plugin classes and faulty property
     * annotations.
     */
    private static final ELogger LOG = ELoggerFactory.getLogger(ConfigurablePropertyFactory.class);

    /**
     * Instances are obtained through getInstance; the factory holds no state.
     */
    private ConfigurablePropertyFactory() {
    }

    /**
     * Returns a fresh instance on every call, so callers never share a factory object.
     */
    public static ConfigurablePropertyFactory getInstance() {
        return new ConfigurablePropertyFactory();
    }

    /**
     * The returned list keeps the order in which the fields were collected. A
     * PluginClassLoadingException from field collection is passed on to the caller and is not
     * logged here.
     */
    public List<ConfigurableProperty> createProperties(MutablePluginConfiguration pluginConfiguration,
                                                       ConfigurationEnvironment env,
                                                       ConfigurationContext context)
            throws PluginClassLoadingException {
        Class<?> pluginClass = getPluginClass(pluginConfiguration);
        Collection<Field> pluginFields = getPluginFields(pluginClass);
        return getConfigurableProperties(pluginFields, pluginConfiguration, env, context);
    }

    /**
     * @param pluginConfiguration the plugin configuration that has a plugin class name that is to resolve to
     * a plugin class.
     * @return the class of the plugin configuration with its name as {@link MutablePluginConfiguration#getPluginClassName()};
     * may return null.
     */
    @Nullable
    private Class<?> getPluginClass(MutablePluginConfiguration pluginConfiguration) {
        Class<?> pluginClass;
        try {
            // InitializeException is logged with its message only and mapped to null, so the
            // caller sees the same result as for an unresolvable class.
            pluginClass = pluginConfiguration.getPluginClass();
        } catch (InitializeException e) {
            LOG.error(LogTypes.CONFIGURATION_ERROR, "Initialize Exception: " + e.getMessage());
            return null;
        }
        // A null class is logged but still returned; getPluginFields then turns it into an empty
        // field list instead of failing.
        if (pluginClass == null) {
            LOG.error(LogTypes.CONFIGURATION_ERROR, "Could not load plugin class " +
                    pluginConfiguration.getPluginClassName());
        }
        return pluginClass;
    }

    /**
     * Use {@link PluginClassCache#collectAllFields(Class, boolean)} to find all plugin fields.
     */
    Collection<Field> getPluginFields(@Nullable Class<?> pluginClass) throws PluginClassLoadingException {
        // Guards the null that getPluginClass returns on failure, so createProperties yields an
        // empty list.
        if (pluginClass == null) {
            return Collections.emptyList();
        }
        return PluginClassCache.collectAllFields(pluginClass, true);
    }

    private List<ConfigurableProperty> getConfigurableProperties(Collection<Field> pluginFields,
                                                                 MutablePluginConfiguration pluginConfiguration,
                                                                 ConfigurationEnvironment env,
                                                                 ConfigurationContext context) {
        // The list is only appended to in this loop and then handed back.
        List<ConfigurableProperty> configurableProperties = Lists.newLinkedList();
        for (Field field : pluginFields) {
            ConfigurableProperty configurableProperty = getConfigurableProperty(field, pluginConfiguration,
                    env, context);
            // Null marks a field without a property processor or with a faulty annotation; such
            // fields are dropped from the list.
            if (configurableProperty != null) {
                configurableProperties.add(configurableProperty);
            }
        }
        return configurableProperties;
    }

    @Nullable
    private ConfigurableProperty getConfigurableProperty(Field pluginField,
                                                         MutablePluginConfiguration pluginConfiguration,
                                                         ConfigurationEnvironment env, ConfigurationContext context) {
        ConfigurableProperty configurableProperty = null;
        try {
            PropertyProcessor<?> propertyProcessor = FieldProcessors.getPropertyProcessorForField(pluginField);
            // A field for which FieldProcessors returns no processor is not a configurable
            // property and is skipped without logging.
            if (propertyProcessor != null) {
                configurableProperty = createConfigurableProperty(pluginField, propertyProcessor,
                        pluginConfiguration, env, context);
            }
        } catch (PropertyAnnotationException e) {
            // Logged with the stack trace; the exception is not rethrown, so one bad annotation
            // does not stop the remaining fields.
            LOG.error(LogTypes.CONFIGURATION_ERROR, "PropertyAnnotation Exception: " + e.getMessage(), e);
        }
        return configurableProperty;
    }

    ConfigurableProperty createConfigurableProperty(Field pluginField, PropertyProcessor<?> propertyProcessor,
                                                    MutablePluginConfiguration pluginConfiguration,
                                                    ConfigurationEnvironment env, ConfigurationContext context) {
        // The adapter must be complete before the ConfigurableProperty is built, because its
        // constructor reads the adapter's inheritance state to decide whether it is read-only.
        PropertyAdapter<Annotation> propertyAdapter = createPropertyAdapter(pluginField, propertyProcessor,
                pluginConfiguration, env, context);
        return new ConfigurableProperty(propertyAdapter);
    }

    @SuppressWarnings("unchecked")
    private PropertyAdapter<Annotation> createPropertyAdapter(Field pluginField,
                                                              PropertyProcessor<?> propertyProcessor,
                                                              MutablePluginConfiguration pluginConfiguration,
                                                              ConfigurationEnvironment env,
                                                              ConfigurationContext context) {
        // The cast only widens the processor's type parameter to Annotation; because of erasure,
        // nothing is checked at runtime.
        return new PropertyAdapter<>(pluginField, (PropertyProcessor<Annotation>) propertyProcessor,
                pluginConfiguration, env, context);
    }

}
