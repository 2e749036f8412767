package com.taldezo.iam.plugin.framework.application.configuration;

import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.property.PluginConfigurationProperties;
import com.taldezo.iam.plugin.api.property.PropertyConfiguration;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.framework.misc.config.GlobalConfigurationAccessor;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationDictionary;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationOwner;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationParentChangedEvent;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationPropertiesView;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationPropertyChangedEvent;
import com.taldezo.iam.plugin.framework.misc.config.properties.PluginListPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.PluginMapPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.PluginPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.PropertyConfigurationVisitor;
import com.taldezo.iam.plugin.framework.misc.config.properties.SimpleListPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.SimplePropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.VisitableProperty;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginLoader;
import com.taldezo.iam.plugin.impl.PluginDisplayNameReader;
import com.taldezo.iam.plugin.impl.cache.PluginClassCache;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import jakarta.annotation.Nullable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Pattern;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/** {@link PluginConfiguration} default implementation. It uses {@linkplain PluginConfigurationProperties} object to hold properties. */
public final class DefaultPluginConfiguration implements MutablePluginConfiguration {

    /** Properties per configuration environment. */
    private final Map<ConfigurationEnvironment, PluginConfigurationProperties> propertiesPerEnv = new HashMap<>();

    /** Can be null. */
    private DefaultPluginConfiguration parentConfiguration;

    /** Used to get fully qualified class name. Can be null - in such case parent class name is taken. */
    private String pluginClassName;

    /** Cached loaded plugin class. */
    private Class<?> pluginClass;

    /** Description which defines plugin by user. */
    private String internalDisplayName;

    /**
     * Splits qualified names at package dots and at the '$' of nested classes.
     */
    private static final Pattern CLASS_SEPARATOR = Pattern.compile("[$.]");

    /** Marks a synthetic {@linkplain PluginConfiguration}. */
    private boolean synthetic;

    /** Descriptive comment. */
    private String comment;

    /**
     * Must be set before global plugin lookups.
     */
    private GlobalConfigurationAccessor globalConfigurationAccessor;

    /**
     * Receives change events. When it is null, events are dropped.
     */
    private PluginConfigurationOwner owner;

    /**
     * unique identifier for plugin
     */
    private String uuid;

    @Override
    public PluginConfigurationProperties getEnvironmentSpecificProperties(ConfigurationEnvironment env) {
        // An absent environment yields a new empty object that is not stored in the map, so
        // changes made to it are not kept.
        PluginConfigurationProperties properties = propertiesPerEnv.get(env);
        if (properties == null) {
            return new PluginConfigurationProperties();
        }
        return properties;
    }

    /**
     * @param displayName
     *            plug-in display name, may be null
     */
    public DefaultPluginConfiguration(@Nullable String displayName) {
        internalDisplayName = displayName;
        // The common environment always has an entry from construction on.
        propertiesPerEnv.put(ConfigurationEnvironment.common(), new PluginConfigurationProperties());
    }

    public DefaultPluginConfiguration(@Nullable String displayName, String className) {
        this(displayName);
        Objects.requireNonNull(className, "class name is null");
        pluginClassName = className;
    }

    public DefaultPluginConfiguration(String displayName, PluginConfiguration parent) throws ConfigurationException {
        // The class name is copied from the parent at construction, so a null parent fails here
        // before the parent is set.
        this(displayName, getClassName(parent));
        setParentConfiguration((MutablePluginConfiguration) parent);
    }

    private static String getClassName(PluginConfiguration parent) {
        Objects.requireNonNull(parent);
        return parent.getPluginClassName();
    }

    @Override
    public void visitInAllEnvironmentsAndContexts(PropertyConfigurationVisitor visitor) {
        // Only environments present in this configuration's own map are visited. An environment
        // used only by the parent is skipped.
        for (ConfigurationEnvironment env : propertiesPerEnv.keySet()) {
            new PluginConfigurationPropertiesView(this, env)
                                                            .inheritFromParent()
                                                            .getProperties()
                                                            .allProperties()
                                                            .map(VisitableProperty.class::cast)
                                                            .forEach(property -> property.accept(visitor));
        }
    }

    @Override
    public void visitLocallyInContext(PropertyConfigurationVisitor visitor, ConfigurationEnvironment env,
                                      ConfigurationContext context) {
        Preconditions.checkNotNull(visitor);
        Collection<PropertyConfiguration> localProperties = getDirectlyConfiguredProperties(env, context);
        // Only local properties of exactly this environment and context are visited, with no
        // ancestor, common-environment or default-context fallback.
        localProperties.stream().map(VisitableProperty.class::cast).forEach(property -> property.accept(visitor));
    }

    @Override
    public void setPluginClassName(String pluginClassName) {
        this.pluginClassName = pluginClassName;
        // Clears the cached class so the next getPluginClass loads it under the new name.
        this.pluginClass = null;
    }

    @Override
    public void setParentConfiguration(MutablePluginConfiguration parent) throws ConfigurationException {
        MutablePluginConfiguration oldParent = this.parentConfiguration;
        // The parent is assigned before the loop check because detectLoopInHierarchy walks the
        // hierarchy through this object's own parent link. The parent must be a
        // DefaultPluginConfiguration, or the cast throws ClassCastException.
        this.parentConfiguration = (DefaultPluginConfiguration) parent;
        if (parentConfiguration != null) {
            List<PluginConfiguration> visitedPluginConfigurations = new ArrayList<>();
            try {
                detectLoopInHierarchy(this, visitedPluginConfigurations);
            } catch (ConfigurationException e) {
                this.parentConfiguration = (DefaultPluginConfiguration) oldParent;
                throw e;
            }
            // Having a parent makes the configuration non-synthetic. Clearing the parent with null
            // leaves the flag as it was.
            synthetic = false;
        }
        // The event fires only when the parent reference changes. Setting the same parent again
        // fires nothing.
        if (oldParent != this.parentConfiguration) {
            propagatePluginConfigurationParentChanged(new PluginConfigurationParentChangedEvent(this,
                                                                                                oldParent,
                                                                                                this.parentConfiguration));
        }
    }

    @Override
    public void removeParent() {
        // Unlike setParentConfiguration, this fires no event and leaves the synthetic flag
        // unchanged.
        parentConfiguration = null;
    }

    /**
     * Walks up the parent chain and throws as soon as a parent is already in the visited list.
     * Example: with A's parent B and B's parent A, visited becomes [A], B is not in it; then [A,
     * B], and B's parent A is in it, so it throws. Comparison is by identity, and recursion depth
     * equals the chain length.
     */
    private static void detectLoopInHierarchy(PluginConfiguration configToCheck,
                                              List<PluginConfiguration> visitedPluginConfigurations) throws ConfigurationException {
        visitedPluginConfigurations.add(configToCheck);
        if (configToCheck.hasParentConfiguration()) {
            for (PluginConfiguration pc : visitedPluginConfigurations) {
                if (pc == configToCheck.getParentConfiguration()) {
                    throw new ConfigurationException(configToCheck, ConfigurationEnvironment.common(), ConfigurationContext.defaultContext(),
                            "Plugin configuration causes a a loop in the hierarchy.");
                }
            }
            detectLoopInHierarchy(configToCheck.getParentConfiguration(), visitedPluginConfigurations);
        }
    }

    @Override
    public String getPluginClassName() {
        // The class name is taken from the nearest ancestor that has one. The result is null when
        // no configuration in the chain has one.
        if (pluginClassName == null && hasParentConfiguration()) {
            // take parent
            return parentConfiguration.getPluginClassName();
        }
        return pluginClassName;
    }

    @Override
    public Class<?> getPluginClass() throws InitializeException {
        // The cache is cleared only by setPluginClassName. Changing the parent, or the parent's
        // class name, leaves a class that was loaded earlier in place.
        if (pluginClass != null) {
            return pluginClass;
        }

        String className = getPluginClassName();
        // A null or blank name in the whole chain fails here rather than inside the loader.
        if (StringUtils.isBlank(className)) {
            throw new InitializeException("No class name set");
        }
        pluginClass = PluginLoader.loadClass(className);

        return pluginClass;
    }

    @Override
    public MutablePluginConfiguration getParentConfiguration() {
        return parentConfiguration;
    }

    @Override
    public boolean hasParentConfiguration() {
        return parentConfiguration != null;
    }

    @Override
    public Collection<PropertyConfiguration> getDirectlyConfiguredProperties(ConfigurationEnvironment env,
                                                                             ConfigurationContext context) {
        Objects.requireNonNull(context);
        // Reads are serialized on this instance, the same lock used by setProperty and
        // removeProperty.
        synchronized (this) {
            return getEnvironmentSpecificProperties(env).getContextSpecificProperties(context);
        }
    }

    @Override
    public boolean removeProperty(String name, ConfigurationEnvironment env, ConfigurationContext context) {
        Objects.requireNonNull(name);
        Objects.requireNonNull(context);

        synchronized (this) {
            PluginConfigurationProperties propertiesInEnv = propertiesPerEnv.get(env);
            if (propertiesInEnv == null) {
                return false;
            }
            PropertyConfiguration removed = propertiesInEnv.removeProperty(name, context);
            // A non-common environment is dropped once it has no properties left in any context,
            // even when nothing was removed. The common environment entry created in the
            // constructor is never removed here.
            if (!env.isCommonEnvironment() && !propertiesInEnv.hasProperties()) {
                propertiesPerEnv.remove(env);
            }
            // Removing an absent property returns false, fires no event and keeps the synthetic
            // flag.
            if (removed != null) {
                synthetic = false;
                propagateEvent(new PluginConfigurationPropertyChangedEvent(this, env, context, removed, null));
                return true;
            }
            return false;
        }

    }

    @Override
    public boolean removeProperty(String name) {
        return removeProperty(name, ConfigurationEnvironment.common(), ConfigurationContext.defaultContext());
    }

    private void propagateEvent(PluginConfigurationPropertyChangedEvent event) {
        // With no owner set, the event is not delivered anywhere.
        if (getOwner() != null) {
            getOwner().handlePluginPropertyConfigurationChanged(event);
        }
    }

    private void propagatePluginConfigurationParentChanged(PluginConfigurationParentChangedEvent event) {
        if (getOwner() != null) {
            getOwner().handlePluginConfigurationParentChanged(event);
        }
    }

    @Override
    public DefaultPluginConfiguration setProperty(PropertyConfiguration property) {
        return setProperty(property, ConfigurationEnvironment.common(), ConfigurationContext.defaultContext());
    }

    @Override
    public DefaultPluginConfiguration setProperty(PropertyConfiguration property, ConfigurationEnvironment es, ConfigurationContext context) {
        Objects.requireNonNull(property);
        Objects.requireNonNull(context);

        synchronized (this) {
            // The old value is read with the full fallback chain (ancestors, the common
            // environment, the default context), so the event's old value can be an inherited or
            // fallback value rather than the local entry this call replaces.
            PropertyConfiguration oldValue = getPropertyConfiguration(property.getName(), es, context);
            // Creates the environment entry on first use.
            propertiesPerEnv.computeIfAbsent(es, environment -> new PluginConfigurationProperties()).setProperty(property, context);
            // Once false, the flag stays false here. It stays true only if the property just set
            // is a plugin property whose own value is synthetic.
            if (synthetic) {
                synthetic = determineSyntheticStatus(property);
            }
            propagateEvent(new PluginConfigurationPropertyChangedEvent(this, es, context, oldValue, property));
        }

        return this;
    }

    /**
     * Detects if a property configuration plug-in and plug-in being synthetic.
     *
     * @param configuration
     *            Property configuration
     *
     * @return {@code true} if the property configuration is a synthetic plug-in, {@code false} otherwise
     */
    private static boolean determineSyntheticStatus(PropertyConfiguration configuration) {
        if (configuration instanceof PluginPropertyConfiguration) {
            PluginConfiguration value = ((PluginPropertyConfiguration) configuration).getValue();
            return value != null && value.isSynthetic();
        }
        return false;
    }

    /**
     * Gets property configuration in given configuration environment and context. If there is no property configuration found and environment is not
     * {@linkplain ConfigurationEnvironment#isCommonEnvironment() COMMON} then - common environment is traversed for property configuration. If there is no
     * property configuration found and context is not default - context with
     * {@link ConfigurationContext#isDefaultContext() isDefaultContext()==true} is traversed for property configuration. Common environment and defaults context
     * is taken into account in a case there is not set property configuration for a desired properties. Parent (inheritance) environment context is used in a
     * case there is not property set for a current configuration.
     *
     * @param property
     *            Property name
     * @param es
     *            Configuration environment
     * @param context
     *            Configuration context
     *
     * @return Property configuration
     * @see ConfigurationEnvironment#isCommonEnvironment()
     * @see ConfigurationContext#isDefaultContext()
     */
    @Override
    @Nullable
    public PropertyConfiguration getPropertyConfiguration(String property, ConfigurationEnvironment es,
                                                          ConfigurationContext context) {
        synchronized (this) {
            PropertyConfiguration result = getPropertyConfigurationWithFixedEnvironmentAndContext(property, es, context);
            // Lookup order for environment E and context C: (E, C) in this configuration and then
            // its ancestors, then (common, C) likewise, then both again with the default context.
            // So a parent's (E, C) value wins over this configuration's own (common, C) value.
            if (result == null && !es.isCommonEnvironment()) {
                result = getPropertyConfigurationWithFixedEnvironmentAndContext(property, ConfigurationEnvironment.common(), context);
            }
            if (result == null && !context.isDefaultContext()) {
                // The recursion ends after one step, because the second call runs with the default
                // context.
                return getPropertyConfiguration(property, es, ConfigurationContext.defaultContext());
            }
            return result;
        }
    }

    /**
     * Method looks for property configuration value {@link SimplePropertyConfiguration}. If the properties is not found, {@code null} is returned. If there is a
     * property configured but with type different then {@link SimplePropertyConfiguration},
     * {@link com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException} exception is thrown.
     *
     * @param property
     *            Property identifier
     * @param es
     *            Configuration environment
     * @param context
     *            Configuration context
     *
     * @return String value or {@code null}
     *
     * @throws PropertyTypeMismatchException
     *             if property value type is not {@link SimplePropertyConfiguration}
     * @see PropertyConfiguration
     */
    @Override
    @Nullable
    public String getSimplePropertyConfigurationValue(String property, ConfigurationEnvironment es, ConfigurationContext context)
            throws PropertyTypeMismatchException {
        return (String) getTypedPropertyValue(SimplePropertyConfiguration.class, property, es, context);
    }

    /**
     * Method looks for property configuration value {@link PluginPropertyConfiguration}. If the properties is not found, {@code null} is returned. If there is a
     * property configured but with type different then {@link PluginPropertyConfiguration},
     * {@link com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException} exception is thrown.
     *
     * @param property
     *            Property identifier
     * @param es
     *            Configuration environment
     * @param context
     *            Configuration context
     *
     * @return Property value or {@code null}
     *
     * @throws PropertyTypeMismatchException
     *             if property value type is not {@link PluginPropertyConfiguration}
     * @see PropertyConfiguration
     */
    @Override
    @Nullable
    public MutablePluginConfiguration getPluginPropertyConfigurationValue(String property,
                                                                          ConfigurationEnvironment es,
                                                                          ConfigurationContext context)
                                                                                                       throws PropertyTypeMismatchException {
        return (MutablePluginConfiguration) getTypedPropertyValue(PluginPropertyConfiguration.class, property, es, context);
    }

    /**
     * Method looks for property configuration value {@link PluginListPropertyConfiguration}. If the properties is not found, {@code null} is returned. If there
     * is a property configured but with type different then {@link PluginListPropertyConfiguration},
     * {@link com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException} exception is thrown.
     *
     * @param property
     *            Property identifier
     * @param es
     *            Configuration environment
     * @param context
     *            Configuration context
     *
     * @return Property value or {@code null}
     *
     * @throws PropertyTypeMismatchException
     *             if property value type is not {@link PluginListPropertyConfiguration}
     * @see PropertyConfiguration
     */
    @Override
    @SuppressWarnings("unchecked")
    @Nullable
    public List<PluginConfiguration> getPluginListPropertyConfigurationValue(String property,
                                                                             ConfigurationEnvironment es,
                                                                             ConfigurationContext context)
                                                                                                          throws PropertyTypeMismatchException {
        return (List<PluginConfiguration>) getTypedPropertyValue(PluginListPropertyConfiguration.class, property, es, context);
    }

    /**
     * Method looks for property configuration value {@link PluginMapPropertyConfiguration}. If the properties is not found, {@code null} is returned. If there
     * is a property configured but with type different then {@link PluginMapPropertyConfiguration},
     * {@link com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException} exception is thrown.
     *
     * @param property
     *            Property identifier
     * @param es
     *            Configuration environment
     * @param context
     *            Configuration context
     *
     * @return Property value or {@code null}
     *
     * @throws PropertyTypeMismatchException
     *             if property value type is not {@link PluginMapPropertyConfiguration}
     * @see PropertyConfiguration
     */
    @Override
    @SuppressWarnings("unchecked")
    @Nullable
    public Map<String, PluginConfiguration> getPluginMapPropertyConfigurationValue(String property,
                                                                                   ConfigurationEnvironment es,
                                                                                   ConfigurationContext context)
                                                                                                                throws PropertyTypeMismatchException {
        return (Map<String, PluginConfiguration>) getTypedPropertyValue(PluginMapPropertyConfiguration.class, property, es, context);
    }

    /**
     * Method looks for property configuration value {@link SimpleListPropertyConfiguration}. If the properties is not found, {@code null} is returned. If there
     * is a property configured but with type different then {@link SimpleListPropertyConfiguration},
     * {@link com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException} exception is thrown.
     *
     * @param property
     *            Property identifier
     * @param es
     *            Configuration environment
     * @param context
     *            Configuration context
     *
     * @return Property value or {@code null}
     *
     * @throws PropertyTypeMismatchException
     *             if property value type is not {@link SimpleListPropertyConfiguration}
     * @see PropertyConfiguration
     */
    @Override
    @SuppressWarnings("unchecked")
    @Nullable
    public List<String> getSimpleListPropertyConfigurationValue(String property,
                                                                ConfigurationEnvironment es,
                                                                ConfigurationContext context)
                                                                                             throws PropertyTypeMismatchException {
        return (List<String>) getTypedPropertyValue(SimpleListPropertyConfiguration.class, property, es, context);
    }

    /**
     * Method looks for property configuration value by given type. If the properties is not found, {@code null} is returned. If there is a property configured
     * but with type different then {@code targetPropertyType}, {@link com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException} exception is thrown.
     *
     * @param targetPropertyType
     *            Represents {@link PropertyConfiguration} type
     * @param property
     *            Property identifier
     * @param es
     *            Configuration environment
     * @param context
     *            Configuration context
     *
     * @return Property value or {@code null}
     *
     * @throws PropertyTypeMismatchException
     *             if property value type is not {@code targetPropertyType}
     * @see PropertyConfiguration
     */
    private Object getTypedPropertyValue(Class<?> targetPropertyType,
                                         String property,
                                         ConfigurationEnvironment es,
                                         ConfigurationContext context)
                                                                        throws PropertyTypeMismatchException {
        PropertyConfiguration p = getPropertyConfiguration(property, es, context);
        if (p == null) {
            return null;
        }
        // Accepts subclasses of the target type, because the check uses the runtime class of the
        // found property.
        if (targetPropertyType.isAssignableFrom(p.getClass())) {
            return p.getValue();
        }
        throw new PropertyTypeMismatchException(property,
                                                this,
                                                es,
                                                context,
                                                "Type mismatch: Property configuration for property \"" + property + "\": " + "has type "
                                                + p.getClass().getSimpleName() + ". " + "Tried to use it as "
                                                + targetPropertyType.getSimpleName() + ".");
    }

    private PropertyConfiguration getPropertyConfigurationWithFixedEnvironmentAndContext(String property,
                                                                                         ConfigurationEnvironment es,
                                                                                         ConfigurationContext context) {

        Objects.requireNonNull(property);
        Objects.requireNonNull(context);

        synchronized (this) {

            PropertyConfiguration result = getPropertyWithFixedEnvironmentAndContextNoAncestors(property, es, context);
            if (result == null && hasParentConfiguration()) {
                // Each ancestor is asked with the same environment and context. The
                // common-environment and default-context fallbacks are applied only by the caller.
                return parentConfiguration.getPropertyConfigurationWithFixedEnvironmentAndContext(property, es, context);
            }
            return result;
        }
    }

    private PropertyConfiguration getPropertyWithFixedEnvironmentAndContextNoAncestors(String property,
                                                                                       ConfigurationEnvironment es,
                                                                                       ConfigurationContext context) {
        synchronized (this) {
            return getEnvironmentSpecificProperties(es).getProperty(property, context);
        }
    }

    @Override
    public int hashCode() {
        // Identity-based equality and hashing keep the hash stable while the configuration is
        // mutated, so instances can stay in hash sets and maps. Two configurations with the same
        // content are distinct.
        return System.identityHashCode(this);
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }

    @Override
    public String getPluginDisplayName() {
        return internalDisplayName;
    }

    @Override
    public void setPluginDisplayName(String displayName) {
        internalDisplayName = displayName;
        // A null display name neither clears the synthetic flag nor fires an event.
        if (displayName != null) {
            synthetic = false;
            propagateEvent(new PluginConfigurationPropertyChangedEvent(this,
                                                                       ConfigurationEnvironment.common(),
                                                                       ConfigurationContext.defaultContext(),
                                                                       null,
                                                                       null));
        }
    }

    public boolean isOfPluginClass(Class<?> targetPluginClass) throws ConfigurationException {
        try {
            // A class that cannot be loaded is reported as a ConfigurationException naming the
            // class.
            return targetPluginClass.isAssignableFrom(getPluginClass());
        } catch (InitializeException e) {
            throw new ConfigurationException(this, ConfigurationEnvironment.common(), ConfigurationContext.defaultContext(),
                    "Unable to load plugin class \"" + getPluginClassName() + "\"", e);
        }
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public void setComment(String comment) {
        this.comment = comment;
        synthetic = false;
        // Fires an event and clears the synthetic flag even when the comment is unchanged.
        propagateEvent(new PluginConfigurationPropertyChangedEvent(this,
                                                                   ConfigurationEnvironment.common(),
                                                                   ConfigurationContext.defaultContext(),
                                                                   null,
                                                                   null));
    }

    /**
     * Only this configuration's own properties in any environment count. Inherited ones do not.
     */
    public boolean hasProperties() {
        for (PluginConfigurationProperties pluginConfigurationProperties : propertiesPerEnv.values()) {
            if (pluginConfigurationProperties.hasProperties()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks env and then the common environment, each with ancestors but only in the given
     * context, with no default-context fallback. A synthetic plugin value counts as not
     * configured.
     */
    public boolean isPropertyConfigured(String property, ConfigurationEnvironment es, ConfigurationContext context) {
        return (getPropertyConfigurationWithFixedEnvironmentAndContext(property, es, context) != null
                && !hasSyntheticPluginPropertyConfigValue(property, es, context))
               || (getPropertyConfigurationWithFixedEnvironmentAndContext(property, ConfigurationEnvironment.common(), context) != null
                   && !hasSyntheticPluginPropertyConfigValue(property, ConfigurationEnvironment.common(), context));
    }

    /**
     * @return true if the property with given context and environment has synthetic plugin config value
     */
    @VisibleForTesting
    boolean hasSyntheticPluginPropertyConfigValue(String property, ConfigurationEnvironment es, ConfigurationContext context) {
        PropertyConfiguration pp = getPropertyConfigurationWithFixedEnvironmentAndContext(property, es, context);
        if (pp instanceof PluginPropertyConfiguration) {
            // The value of a plugin property is a PluginConfiguration. A null value counts as not
            // synthetic.
            PluginConfiguration pc = (PluginConfiguration) pp.getValue();
            return pc != null && pc.isSynthetic();
        } else {
            return false;
        }
    }

    @Override
    public boolean isPropertyDefinedForEnvironmentAndContext(String property,
                                                             ConfigurationEnvironment environment,
                                                             ConfigurationContext context) {
        return getPropertyConfigurationWithFixedEnvironmentAndContext(property, environment, context) != null;
    }

    @Override
    public boolean isPropertyDefinedForContext(String property, ConfigurationEnvironment environment, ConfigurationContext context) {
        return getPropertyConfigurationWithFixedEnvironmentAndContext(property, environment, context) != null
               || getPropertyConfigurationWithFixedEnvironmentAndContext(property, ConfigurationEnvironment.common(), context) != null;
    }

    public boolean isPropertyConfigurationFromAncestor(String property, ConfigurationEnvironment env, ConfigurationContext context) {
        // True only when the property is absent locally and some ancestor has it, in exactly this
        // environment and context, with no common-environment or default-context fallback.
        PropertyConfiguration result = getPropertyWithFixedEnvironmentAndContextNoAncestors(property, env, context);
        return result == null && hasParentConfiguration()
               && parentConfiguration.getPropertyConfigurationWithFixedEnvironmentAndContext(property, env, context) != null;
    }

    @Override
    public boolean isPropertyDefinedLocallyInEnvironmentAndContext(String property,
                                                                   ConfigurationEnvironment environment,
                                                                   ConfigurationContext context) {
        return getPropertyWithFixedEnvironmentAndContextNoAncestors(property, environment, context) != null;
    }

    @Override
    public SortedSet<ConfigurationContext> getUsedConfigurationContexts(ConfigurationEnvironment env) {
        SortedSet<ConfigurationContext> res = new TreeSet<>();
        // fillUsedConfigurationContexts collects the used contexts into the given set
        fillUsedConfigurationContexts(res, env);
        // The default context is always included, even when no property uses it.
        res.add(ConfigurationContext.defaultContext());
        return res;
    }

    @Override
    public SortedSet<ConfigurationContext> getLocallyUsedConfigurationContexts(ConfigurationEnvironment env) {
        // Sorted by the natural ordering of the contexts.
        return new TreeSet<>(getEnvironmentSpecificProperties(env).getAllConfigurationContexts());
    }

    @Override
    public SortedSet<ConfigurationEnvironment> getLocallyUsedConfigurationEnvironments() {
        // Lists only environments that have an entry here, which always includes the common
        // environment.
        return new TreeSet<>(propertiesPerEnv.keySet());
    }

    @Override
    public void addLocallyUsedConfigurationContextsInAllEnvironments(Set<ConfigurationContext> set) {
        for (ConfigurationEnvironment env : propertiesPerEnv.keySet()) {
            set.addAll(getEnvironmentSpecificProperties(env).getAllConfigurationContexts());
        }
    }

    void fillUsedConfigurationContexts(Set<ConfigurationContext> usedContexts, ConfigurationEnvironment env) {
        synchronized (this) {
            // The view adds parent and common-environment properties, so inherited contexts are
            // collected too.
            PluginConfigurationProperties pluginConfigurationProperties = new PluginConfigurationPropertiesView(this,
                    env).inheritFromParent().inheritFromCommonEnvironment().getProperties();

            // First get the used contexts of our own properties, and of the properties from the parent configuration
            usedContexts.addAll(pluginConfigurationProperties.getAllConfigurationContexts());
            // Then ask all referred plugin property configurations
            pluginConfigurationProperties.allProperties()
                                                         .map(VisitableProperty.class::cast)
                                                         .forEach(property -> property.accept(new ContextCollector(usedContexts, env)));
        }
    }

    @Override
    public String getPluginClassDisplayName() {
        try {
            return PluginLoader.getDisplayName(getPluginClass());
        } catch (InitializeException e) {
            // ignore
        }

        // This is the fallback when the class cannot be loaded: the last segment after '.' or '$'
        // is used. For example, "x.y.Outer$Inner" gives "Inner".
        String className = getPluginClassName();
        if (className == null) {
            return StringUtils.EMPTY;
        }
        String[] parts = CLASS_SEPARATOR.split(className);
        return PluginDisplayNameReader.pluginDisplayName(parts[parts.length - 1]);
    }

    public String getClassNameAndDisplayName() {
        // The separator is added only when the display name is not blank.
        return getPluginClassDisplayName() + (StringUtils.isNotBlank(internalDisplayName) ? " - " + internalDisplayName : "");
    }

    @Override
    public boolean isParentOf(PluginConfiguration pc) {
        // Compares only with the direct parent, by identity. A grandparent returns false.
        return pc != null && pc.getParentConfiguration() != null && pc.getParentConfiguration() == this;
    }

    @Override
    public void removeAllPropertiesForContext(ConfigurationContext context) {
        Objects.requireNonNull(context);
        // The default context cannot be bulk-removed. This fires no event, keeps the synthetic
        // flag, and leaves emptied environments in the map.
        Validate.isTrue(!context.isDefaultContext(), "Cannot remove all default context properties.");
        propertiesPerEnv.values().forEach(p -> p.removeAllPropertiesInContext(context));
    }

    @Override
    public boolean isSynthetic() {
        return synthetic;
    }

    @Override
    public DefaultPluginConfiguration setSynthetic(boolean syntheticFlag) {
        synthetic = syntheticFlag;

        // Fires an event even when the flag does not change.
        propagateEvent(new PluginConfigurationPropertyChangedEvent(this,
                                                                   ConfigurationEnvironment.common(),
                                                                   ConfigurationContext.defaultContext(),
                                                                   null,
                                                                   null));

        return this;
    }

    public boolean hasPluginDisplayName() {
        return internalDisplayName != null;
    }

    @Override
    public void setGlobalConfiguration(GlobalConfigurationAccessor accessor) {
        this.globalConfigurationAccessor = accessor;

    }

    @Override
    public MutablePluginConfiguration getGlobalPluginOrDefault(String reference, ConfigurationEnvironment env) {
        // setGlobalConfiguration must have been called first, since the accessor is used without a
        // null check.
        Optional<PluginConfigurationDictionary.GlobalDescription> description = globalConfigurationAccessor.getGlobalPluginDescription(reference, env);
        if (description.isEmpty()) {
            return null;
        }
        // The configured plugin takes precedence over the default plugin. If neither is set, the
        // result is null.
        if (description.get().plugin() != null) {
            return description.get().plugin();
        }
        if (description.get().defaultPlugin() != null) {
            return description.get().defaultPlugin();
        }
        return null;
    }

    public boolean isGlobalConfiguration(ConfigurationEnvironment env) {
        return globalConfigurationAccessor.isGlobalConfig(this, env);
    }

    public boolean hasGlobalReference() throws InitializeException {
        // Needs a loadable plugin class, and otherwise throws InitializeException.
        for (Field field : PluginClassCache.collectAllAnnotatedFields(getPluginClass(), PluginProperty.class)) {
            if (PluginPropertyValueReader.hasGlobalReference(field.getAnnotation(PluginProperty.class))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getUuid() {
        // Generated once on first read and kept until setUuid replaces it.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
        }
        return uuid;
    }

    @Override
    public void setUuid(@NonNull String aUuid) {
        uuid = aUuid;
        // Setting a UUID clears the synthetic flag but fires no event.
        synthetic = false;
    }

    @Override
    public MutablePluginConfiguration createSyntheticPlugin(Class<?> pluginClass) {
        // Without an owner, this builds a standalone synthetic configuration with no display name.
        // With an owner, creation is left to the owner.
        if (owner == null) {
            return new DefaultPluginConfiguration(null, pluginClass.getName()).setSynthetic(true);
        } else {
            return owner.createSyntheticPlugin(pluginClass);
        }
    }

    @Override
    public String toString() {
        return getClassNameAndDisplayName();
    }

    @Override
    public void setOwner(PluginConfigurationOwner owner) {
        this.owner = owner;
    }

    public PluginConfigurationOwner getOwner() {
        return owner;
    }
}
