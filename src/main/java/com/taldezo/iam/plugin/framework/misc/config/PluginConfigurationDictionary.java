package com.taldezo.iam.plugin.framework.misc.config;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.property.GlobalPluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.LogTypes;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.property.PropertyConfiguration;
import com.taldezo.iam.plugin.api.util.PropertyAnnotationException;
import com.taldezo.iam.plugin.framework.application.configuration.DefaultPluginConfiguration;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.misc.AppId;
import com.taldezo.iam.plugin.framework.misc.config.modification.ConfigModificationItem;
import com.taldezo.iam.plugin.framework.misc.config.properties.PluginListPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.PluginMapPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.PluginPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.SimplePropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.search.PluginConfigurationSearch;
import com.taldezo.iam.plugin.framework.misc.config.search.SearchScope;
import com.taldezo.iam.plugin.framework.misc.dictionary.CompositionalParents;
import com.taldezo.iam.plugin.framework.misc.frompersistence.TranslatedMedusaConfiguration;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginLoader;
import com.taldezo.iam.plugin.framework.misc.processor.FieldProcessors;
import com.taldezo.iam.plugin.framework.misc.processor.PluginPropertyProcessor;
import com.taldezo.iam.plugin.framework.misc.processor.PropertyProcessor;
import com.taldezo.iam.plugin.impl.cache.PluginClassCache;
import com.taldezo.iam.sensitivevalues.application.service.SensitiveValuesProvider;
import com.taldezo.iam.system.version.ConfigSchemaVersion;
import com.taldezo.iam.system.version.IamVersion;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Holds all plugin configurations of a configuration and keeps the pool of plugin configurations and the list of
 * configuration tree roots consistent when plugin configurations are added, changed or removed.
 */
@SuppressWarnings({"PMD.CommentSize", "PMD.LinguisticNaming"})
public final class PluginConfigurationDictionary implements GlobalConfigurationAccessor, PluginConfigurationOwner {

    private static final ELogger LOG = ELoggerFactory.getLogger(PluginConfigurationDictionary.class);

    /**
     * List of all top-level configuration trees, i.e. plugin configurations that are not referenced by any other
     * plugin configuration in the pool.
     */
    private final List<MutablePluginConfiguration> configTreeRoots;

    /**
     * A pool of all plugin configurations, overspanning all configuration trees in the configuration. This field is the
     * source of truth of the model. Any not-null plugin configurations are referenced here. Those which are used as
     * root of one of the configuration trees are also in the {@link #configTreeRoots} list.
     */
    private final Set<MutablePluginConfiguration> pool;

    // History entries in the order they were added; passed on unchanged to
    // toTranslatedConfiguration().
    private final List<ConfigHistoryItem> history;

    /**
     * Whether the configuration is a snippet rather than a complete configuration document.
     */
    private final boolean isDocumentTypeSnippet;

    /**
     * Modifications applied to the configuration while translating it.
     */
    private final List<ConfigModificationItem> modifications;

    // When true, no synthetic default plugins are created for properties without values.
    private final boolean noSyntheticPlugins;

    private IamVersion configVersion;

    // Stays undefined until setSchemaVersion() is called.
    private ConfigSchemaVersion schemaVersion = ConfigSchemaVersion.UNDEFINED_SCHEMA;


    /**
     * Configuration contexts explicitly added to this configuration dictionary.
     */
    private final Set<ConfigurationContext> addedConfigContexts;

    /**
     * Configuration contexts that are used by plugin configurations in the pool. If a context is removed from all
     * plugins, it is no longer here nor in the
     * {@link PluginConfigurationDictionary#getConfigurationContexts() public list}.
     */
    private final Set<ConfigurationContext> referencedConfigContexts;

    /**
     * Holds the currently loaded sensitive values replacement strategy.
     */
    private final Optional<SensitiveValuesProvider> sensitiveValuesProvider;

    // Evaluated when sensitive values are loaded, not at construction.
    private final Supplier<ConfigurationEnvironment> environment;


    public static PluginConfigurationDictionary fromTranslatedConfiguration(TranslatedMedusaConfiguration config,
                                                                            Supplier<Optional<SensitiveValuesProvider>> sensitiveValuesProvider,
                                                                            Supplier<ConfigurationEnvironment> env) {
        return fromTranslatedConfiguration(config, sensitiveValuesProvider, env, false);
    }

    public static PluginConfigurationDictionary fromTranslatedConfiguration(TranslatedMedusaConfiguration config,
                                                                            Supplier<Optional<SensitiveValuesProvider>> sensitiveValuesProvider,
                                                                            Supplier<ConfigurationEnvironment> env,
                                                                            boolean noSyntheticPlugins) {
        PluginConfigurationDictionary dict = new PluginConfigurationDictionary(config.getConfigTreeRoots(),
                config.isDocumentTypeSnippet(),
                sensitiveValuesProvider,
                env,
                noSyntheticPlugins,
                config.getModifications());
        dict.setSchemaVersion(config.getSchemaVersion());
        dict.setConfigVersion(config.getIamVersion());
        // Runs after the constructor has filled the pool, which it needs.
        dict.loadSensitiveValues();
        config.getHistory().forEach(dict::addHistoryItem);
        return dict;
    }

    public static PluginConfigurationDictionary loadIamApplication(TranslatedMedusaConfiguration config,
                                                                   Supplier<Optional<SensitiveValuesProvider>> sensitiveValuesProvider,
                                                                   Supplier<ConfigurationEnvironment> env,
                                                                   AppId selectedApplication)
            throws InitializeException {
        if (config.isDocumentTypeSnippet()) {
            throw new InitializeException("Configuration to load IAM application from must not be a snippet.");
        }

        // Keeps only roots named after the selected application or the global configuration. Roots
        // without a display name are dropped.
        List<MutablePluginConfiguration> selectedConfigRoots = config.getConfigTreeRoots().stream()
                .filter(pc -> pc.getPluginDisplayName() != null)
                .filter(pc -> pc.getPluginDisplayName().equals(selectedApplication.id())
                        || pc.getPluginDisplayName().equals(GlobalConfigurationSpec.GLOBAL_CONFIG_IDENTIFIER.id()))
                .collect(Collectors.toList());
        // Snippets were rejected above, so this is always a full document, with no modifications
        // and with synthetic defaults enabled.
        PluginConfigurationDictionary dict = new PluginConfigurationDictionary(selectedConfigRoots,
                false,
                sensitiveValuesProvider,
                env,
                false,
                Collections.emptyList());
        dict.setSchemaVersion(config.getSchemaVersion());
        dict.setConfigVersion(config.getIamVersion());
        dict.loadSensitiveValues();
        return dict;
    }

    // Every root must be a MutablePluginConfiguration, otherwise the cast throws
    // ClassCastException.
    public static PluginConfigurationDictionary pluginConfigurationDictionary(List<PluginConfiguration> configTreeRoots,
                                                                              boolean isDocumentTypeSnippet,
                                                                              Supplier<Optional<SensitiveValuesProvider>> sensitiveValuesProvider,
                                                                              Supplier<ConfigurationEnvironment> env,
                                                                              List<ConfigModificationItem> modifications) {
        List<MutablePluginConfiguration> mutableRoots = configTreeRoots.stream()
                .map(MutablePluginConfiguration.class::cast)
                .collect(Collectors.toList());
        return new PluginConfigurationDictionary(mutableRoots, isDocumentTypeSnippet, sensitiveValuesProvider, env, false, modifications);
    }

    public static PluginConfigurationDictionary pluginConfigurationDictionary(
            List<PluginConfiguration> configTreeRoots,
            Supplier<Optional<SensitiveValuesProvider>> sensitiveValuesProvider,
            Supplier<ConfigurationEnvironment> env) {
        return pluginConfigurationDictionary(configTreeRoots,
                false,
                sensitiveValuesProvider,
                env,
                Collections.emptyList());
    }

    // No sensitive values provider, and the common environment.
    public static PluginConfigurationDictionary pluginConfigurationDictionary(List<PluginConfiguration> configTreeRoots) {
        return pluginConfigurationDictionary(configTreeRoots,
                false,
                Optional::empty,
                ConfigurationEnvironment::common,
                Collections.emptyList());
    }

    public static PluginConfigurationDictionary pluginConfigurationDictionary(PluginConfiguration... configTreeRoots) {
        return pluginConfigurationDictionary(Arrays.asList(configTreeRoots),
                false,
                Optional::empty,
                ConfigurationEnvironment::common,
                Collections.emptyList());
    }

    private PluginConfigurationDictionary(@NonNull Collection<MutablePluginConfiguration> configTreeRoots,
                                          boolean isDocumentTypeSnippet,
                                          Supplier<Optional<SensitiveValuesProvider>> sensitiveValuesProvider,
                                          Supplier<ConfigurationEnvironment> env,
                                          boolean noSyntheticPlugins,
                                          List<ConfigModificationItem> modifications) {
        // The provider is resolved once; later changes behind the supplier are not seen.
        this.sensitiveValuesProvider = sensitiveValuesProvider.get();
        this.addedConfigContexts = new HashSet<>();
        this.referencedConfigContexts = new HashSet<>();
        this.configTreeRoots = new ArrayList<>();
        // Copied, so removals from the roots never touch the caller's collection.
        this.configTreeRoots.addAll(configTreeRoots);
        this.isDocumentTypeSnippet = isDocumentTypeSnippet;
        this.noSyntheticPlugins = noSyntheticPlugins;
        this.modifications = modifications;
        // An identity set: two distinct configurations that are equal by equals() are both kept,
        // and membership is always by reference.
        this.pool = Sets.newIdentityHashSet();

        // Walks each root together with everything it references and its ancestors. Any
        // configuration reached from a root other than the root itself is dropped from the roots
        // list, so only unreferenced roots remain. The walk runs before history and environment
        // are assigned, so nothing reached from it may read them.
        configTreeRoots.forEach(this::addPluginWithContainedAndAncestorsToPool);

        this.history = new ArrayList<>();
        this.environment = env;
    }

    private void loadSensitiveValues() {
        // Without a provider, externally stored values stay unresolved.
        if (this.sensitiveValuesProvider.isEmpty()) {
            return;
        }

        var instanceEnvironment = environment.get();
        for (var pc : getAllPluginConfigurations()) {
            // Properties inherited from the parent and the common environment are included for
            // each configuration.
            new PluginConfigurationPropertiesView(pc, instanceEnvironment)
                    .inheritFromParent()
                    .inheritFromCommonEnvironment()
                    .getProperties()
                    .allProperties()
                    .filter(SimplePropertyConfiguration.class::isInstance)
                    .forEach(property -> loadSensitiveValue((SimplePropertyConfiguration) property));
        }
    }

    private void loadSensitiveValue(SimplePropertyConfiguration property) {
        var externalId = property.getExternalStorageId();
        if (externalId.isEmpty()) {
            return;
        }

        var value = this.sensitiveValuesProvider.orElseThrow().getSensitiveValue(externalId.get());
        // A missing external value sets the property to null.
        property.setValue(value.orElse(null));
    }

    public TranslatedMedusaConfiguration toTranslatedConfiguration() {
        return new TranslatedMedusaConfiguration(getConfigTreeRoots(),
                isDocumentTypeSnippet,
                schemaVersion,
                configVersion,
                history,
                modifications);
    }

    @Override
    public Optional<GlobalDescription> getGlobalPluginDescription(String identifier, ConfigurationEnvironment env) {
        // Matches on the global id only; the configured plugin is ignored.
        GlobalPluginSearchPredicate globalIdentifierMatches = (globalId, configuration) -> identifier.equals(globalId);
        return getGlobalPlugin(globalIdentifierMatches, env);
    }

    private Optional<GlobalDescription> getGlobalPlugin(GlobalPluginSearchPredicate searchPredicate,
                                                        ConfigurationEnvironment env) {
        // The global configuration is found by its reserved display name; without it there is no
        // global plugin.
        MutablePluginConfiguration globalConfig = getByDisplayName(GlobalConfigurationSpec.GLOBAL_CONFIG_IDENTIFIER.id());
        if (globalConfig == null) {
            return Optional.empty();
        }

        Class<?> globalConfigClass;
        try {
            globalConfigClass = globalConfig.getPluginClass();
        } catch (InitializeException e) {
            LOG.error(LogTypes.CONFIGURATION_ERROR, "Error loading global configuration class: " + e.getMessage(), e);
            return Optional.empty();
        }
        if (!GlobalConfigurationSpec.class.isAssignableFrom(globalConfigClass)) {
            LOG.error(LogTypes.CONFIGURATION_ERROR, "Error initializing global configuration; identifier '"
                    + GlobalConfigurationSpec.GLOBAL_CONFIG_IDENTIFIER + "' is reserved for a global configuration plugin but is used instead "
                    + "for a plugin of type: " + PluginLoader.getDisplayName(globalConfigClass));
            return Optional.empty();
        }
        return findGlobalPluginConfiguration(globalConfig, searchPredicate, env);
    }

    // Depth-first search over the plugin-typed fields of the global configuration. Fields with
    // @GlobalPluginProperty are tested against the predicate; other fields are descended into. The
    // first match wins.
    private Optional<GlobalDescription> findGlobalPluginConfiguration(MutablePluginConfiguration currentConfig,
                                                                      GlobalPluginSearchPredicate searchPredicate,
                                                                      ConfigurationEnvironment env) {
        Class<?> globalConfigClass;
        Collection<Field> fields;
        try {
            globalConfigClass = currentConfig.getPluginClass();
            fields = PluginClassCache.collectAllAnnotatedFields(globalConfigClass, PluginProperty.class);
        } catch (InitializeException e) {
            LOG.error(LogTypes.CONFIGURATION_ERROR, "Error loading global configuration class: " + e.getMessage(), e);
            return Optional.empty();
        }

        for (Field pluginField : fields) {
            String propertyName = pluginField.getName();
            String globalId;
            GlobalPluginProperty globalAnnotation = pluginField.getAnnotation(GlobalPluginProperty.class);
            PluginProperty pluginPropertyAnnotation = pluginField.getAnnotation(PluginProperty.class);
            // Reset for every field, so an id from a previous field never carries over.
            globalId = null;
            if (globalAnnotation != null) {
                globalId = globalAnnotation.id();
                if (StringUtils.isBlank(globalId)) {
                    LOG.error(LogTypes.CONFIGURATION_ERROR, "Global Plugin " + globalConfigClass.getName()
                            + " has an empty global ID on field '" + propertyName + "' - ignoring.");
                    continue;
                }
            } else {
                //Check whether property is in default context only
                if (pluginPropertyAnnotation.supportsContexts()) {
                    LOG.error(LogTypes.CONFIGURATION_ERROR, "Plugin property '" + propertyName + "' "
                            + "in global config must either be annotated with @"
                            + GlobalPluginProperty.class.getSimpleName() + " or have the 'supportsContexts' attribute "
                            + "set to false."); //$NON-NLS-1$ //$NON-NLS-2$
                    continue;
                }
            }
            // A value in any non-default context rejects the field, whether or not it is global.
            Collection<ConfigurationContext> contextsForProperty = new PluginConfigurationPropertiesView(currentConfig, env)
                    .inheritFromParent()
                    .getProperties()
                    .getContextsForProperty(propertyName);
            if (contextsForProperty.stream()
                    .anyMatch(c -> !c.isDefaultContext())) {
                LOG.error(LogTypes.CONFIGURATION_ERROR, "Plugin property '" + propertyName + "' in plugin '"
                        + globalConfigClass.getName() + "' does not support contexts "
                        + "but is defined in " + contextsForProperty.stream()
                        .filter(c -> !c.isDefaultContext())
                        .map(ConfigurationContext::getIdentifier)
                        .collect(Collectors.joining()));
                continue;
            }
            MutablePluginConfiguration pluginConfiguration;
            try {
                pluginConfiguration = currentConfig
                        .getPluginPropertyConfigurationValue(propertyName, env, ConfigurationContext.defaultContext());
            } catch (PropertyTypeMismatchException e) {
                LOG.error(LogTypes.CONFIGURATION_ERROR, "Global Plugin " + globalConfigClass.getName() + " has an "
                        + "invalidly typed field '" + propertyName + "': " + e.getMessage(), e);
                continue;
            }
            if (globalAnnotation == null) {
                // An unset property ends this branch of the search.
                if (pluginConfiguration == null) {
                    // we are at the end of this configuration line -> try other fields
                    continue;
                }

                Optional<GlobalDescription> findGlobalPluginWithinSubTree =
                        findGlobalPluginConfiguration(pluginConfiguration, searchPredicate, env);
                if (findGlobalPluginWithinSubTree.isPresent()) {
                    // recursive call found a global plugin -> abort current search, let the result bubble up to the top
                    return findGlobalPluginWithinSubTree;
                }
                //-> continue for-pluginfields loop to evaluate possibly other fields...
            } else {
                // we found a global plugin annotation -> check for the correct plugin ID
                if (searchPredicate.matches(globalId, pluginConfiguration)) {
                    // ID is correct -> we have found what we're looking for
                    // TODO: consider deep copy of objects in the tree below
                    Class<?> defaultType = pluginPropertyAnnotation.defaultValue();
                    return Optional.of(new GlobalDescription(currentConfig,
                            propertyName,
                            pluginConfiguration,
                            !Object.class.equals(defaultType) ? createSyntheticPlugin(defaultType) : null));
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Adds a plugin configuration (and all of its contained plugins and ancestors) to the pool of plugin
     * configurations this class manages.
     *
     * @param pc the configuration to be added to the pool & tree
     */
    public void addPluginConfiguration(PluginConfiguration pc) {
        addPluginWithContainedAndAncestorsToPool(pc);
    }

    // Compares by identity, not equals().
    private boolean isRegisteredAsRoot(
            PluginConfiguration pc) {
        if (pc == null) {
            return false;
        }
        for (PluginConfiguration root : configTreeRoots) {
            if (root == pc) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a new plugin configuration to the pool of plugin configurations this class manages and registers it as a
     * configuration tree root.
     *
     * @param pc the new tree configuration object to be added to the pool
     */
    public void addConfigTreeRootPluginConfiguration(PluginConfiguration pc) {
        addPluginConfiguration(pc);
        // Pooling first removes the configuration from the roots if something already references
        // it; it is then registered as a root regardless.
        addConfigToRoots((MutablePluginConfiguration) pc);
    }


    private void createDefaultPluginConfigurations(@NonNull MutablePluginConfiguration pc) {
        // With this flag set, properties without values stay empty instead of receiving synthetic
        // default plugins.
        if (noSyntheticPlugins) {
            return;
        }
        try {
            final Class<?> pluginClass = pc.getPluginClass();
            for (Field field : PluginClassCache.collectAllFields(pluginClass)) {
                // Lets the processors below read non-public fields reflectively.
                field.setAccessible(true);
                PropertyProcessor<?> pp = FieldProcessors.getPropertyProcessorForField(field);
                if (pp instanceof PluginPropertyProcessor ppp) {
                    PluginProperty annotation = ppp.getAnnotation(field);
                    // Object.class in defaultValue marks a property without a default.
                    if (!Object.class.equals(annotation.defaultValue())) {
                        final MutablePluginConfiguration defaultPc = createSyntheticPlugin(annotation.defaultValue());
                        // Added straight to the pool rather than through the walker, so it skips
                        // the display-name check. The recursive call below gives it its own
                        // synthetic defaults.
                        pool.add(defaultPc);
                        createDefaultPluginConfigurations(defaultPc);
                        // The default is set in the common environment and default context only
                        // where no value exists there. Other environments and contexts get it only
                        // where the property is defined locally but empty.
                        setDefaultValueForDefaultContextAndCommonEnvironment(pc, field, ppp, defaultPc);
                        setDefaultValuesForLocallyUsedContextsAndEnvironments(pc, field, ppp, defaultPc);
                    }
                }
            }
        } catch (PropertyAnnotationException | InitializeException | NoClassDefFoundError e) { // NOPMD: EmptyCatchBlock
            // Intentionally ignoring exceptions if we can't obtain the class or one of its fields.
        }
    }

    private void setDefaultValueForDefaultContextAndCommonEnvironment(MutablePluginConfiguration pc,
                                                                      Field field,
                                                                      PluginPropertyProcessor ppp,
                                                                      MutablePluginConfiguration defaultPc)
            throws PropertyTypeMismatchException {
        if (pc.getPluginPropertyConfigurationValue(field.getName(),
                ConfigurationEnvironment.common(),
                ConfigurationContext.defaultContext()) == null) {
            ppp.setValueInConfiguration(pc,
                    field,
                    ConfigurationEnvironment.common(),
                    ConfigurationContext.defaultContext(),
                    Optional.empty(),
                    defaultPc);
        }
    }

    private void setDefaultValuesForLocallyUsedContextsAndEnvironments(MutablePluginConfiguration pc,
                                                                       Field field,
                                                                       PluginPropertyProcessor ppp,
                                                                       MutablePluginConfiguration defaultPc)
            throws PropertyTypeMismatchException {
        for (ConfigurationEnvironment env : pc.getLocallyUsedConfigurationEnvironments()) {
            for (ConfigurationContext ctx : pc.getLocallyUsedConfigurationContexts(env)) {
                if (pc.isPropertyDefinedLocallyInEnvironmentAndContext(field.getName(), env, ctx)) {
                    PluginConfiguration existingPluginConfiguration = pc.getPluginPropertyConfigurationValue(field.getName(), env, ctx);
                    if (existingPluginConfiguration == null) {
                        ppp.setValueInConfiguration(pc, field, env, ctx, Optional.empty(), defaultPc);
                    }
                }
            }
        }
    }

    @Override
    public MutablePluginConfiguration createSyntheticPlugin(Class<?> pluginClass) {
        // Not added to the pool here; callers that need it pooled must add it.
        final MutablePluginConfiguration defaultPc = new DefaultPluginConfiguration(null, pluginClass.getName());
        defaultPc.setSynthetic(true);
        defaultPc.setGlobalConfiguration(this);
        defaultPc.setOwner(this);
        return defaultPc;
    }

    private void addPluginWithContainedAndAncestorsToPool(PluginConfiguration newPluginConfig) {
        if (newPluginConfig == null) {
            return;
        }

        // to make sure the new plugin is not added to the 'orphan' configRoots at a wrong time
        // after calling this method, the client is able to decide how (and if) the newPluginConfig should be added to configRoots
        if (hasCompositionalParents(newPluginConfig)) {
            removeConfigFromRoots(newPluginConfig);
        }

        // Follows parent links as well as every plugin reference in the properties.
        CombiningWalkerScope scope = CombiningWalkerScope.with()
                .scope(new ParentWalkerScope())
                .scope(new AllPropertiesWalkerScope())
                .combine();
        Iterator<MutablePluginConfiguration> iter = new SubtreeWalker(newPluginConfig, scope);
        boolean first = true;
        while (iter.hasNext()) {
            MutablePluginConfiguration pluginConfigToExamine = iter.next();

            // Every visited configuration is bound to this dictionary, even one already pooled.
            pluginConfigToExamine.setGlobalConfiguration(this);
            if (pluginConfigToExamine.getPluginDisplayName() != null) {
                PluginConfiguration existingWithSameDisplayName = getByDisplayName(pluginConfigToExamine.getPluginDisplayName());
                // Display names must be unique across the pool; meeting the same instance again is
                // allowed. If this throws, configurations visited earlier in the walk stay in the
                // pool.
                if ((existingWithSameDisplayName != null) && (pluginConfigToExamine != existingWithSameDisplayName)) {
                    throw new IllegalStateException("Display name not unique: \"" + pluginConfigToExamine.getPluginDisplayName() + "\"!");
                }
            }

            // add() returns false for configurations already pooled, so ownership, context
            // registration and synthetic defaults run once per instance, however often it is
            // walked.
            if (pool.add(pluginConfigToExamine)) {
                pluginConfigToExamine.setGlobalConfiguration(this);
                pluginConfigToExamine.setOwner(this);
                // Contexts used by the new configuration join the referenced contexts.
                pluginConfigToExamine.addLocallyUsedConfigurationContextsInAllEnvironments(referencedConfigContexts);
                createDefaultPluginConfigurations(pluginConfigToExamine);
            }
            if (!first) {
                // if there is anything in the pool (i.e. children, parent, etc.) it must not be in the root-list
                removeConfigFromRoots(pluginConfigToExamine);
            }
            first = false;
        }
    }

    // Configurations whose class cannot be loaded, or is null, are left out.
    public Set<MutablePluginConfiguration> getAssignablePluginConfiguration(Class<?> pluginClass) {
        Objects.requireNonNull(pluginClass);
        Set<MutablePluginConfiguration> res = Sets.newIdentityHashSet();
        for (MutablePluginConfiguration pc : pool) {
            try {
                Class<?> currentPluginClass = pc.getPluginClass();
                if (currentPluginClass != null && pluginClass.isAssignableFrom(currentPluginClass)) {
                    res.add(pc);
                }
            } catch (InitializeException e) {
                // plugin configurations whose class cannot be loaded are skipped
            }
        }
        return res;
    }

    public List<MutablePluginConfiguration> getConfigTreeRoots() {
        // Read-only view that reflects later changes to the roots.
        return Collections.unmodifiableList(configTreeRoots);
    }

    public Set<MutablePluginConfiguration> getParentHierarchyRoots() {
        // Equality-based set: configurations equal by equals() collapse to one entry.
        Set<MutablePluginConfiguration> res = new HashSet<>();
        for (MutablePluginConfiguration pc : pool) {
            if (!pc.hasParentConfiguration()) {
                res.add(pc);
            }
        }
        return res;
    }

    public Set<MutablePluginConfiguration> getChildren(PluginConfiguration parent) {
        // hierarchy only, no compositional construct
        Objects.requireNonNull(parent);
        Set<MutablePluginConfiguration> res = Sets.newIdentityHashSet();
        for (MutablePluginConfiguration pc : pool) {
            if (parent.isParentOf(pc)) {
                res.add(pc);
            }
        }
        return res;
    }

    /**
     * returns the descendants of {@code ancestor} (not including {@code ancestor} in the set). In terms of
     * parent-child-relationship, not embedding-plugin/-embedded-plugin-relationship!
     */
    private Set<MutablePluginConfiguration> getDescendants(PluginConfiguration ancestor) {
        Objects.requireNonNull(ancestor);
        Set<MutablePluginConfiguration> res = new HashSet<>();
        fillWithChildren(res, ancestor);
        return res;
    }

    private void fillWithChildren(Set<MutablePluginConfiguration> res, PluginConfiguration ancestor) {
        Objects.requireNonNull(ancestor);
        Objects.requireNonNull(res);
        for (MutablePluginConfiguration pc : pool) {
            if (ancestor.isParentOf(pc)) {
                res.add(pc);
                fillWithChildren(res, pc);
            }
        }
    }

    public Set<MutablePluginConfiguration> getAllPluginConfigurations() {
        Set<MutablePluginConfiguration> set = Sets.newIdentityHashSet();
        // A copy: changing the returned set leaves the pool unchanged.
        set.addAll(pool);
        return set;
    }

    /**
     * Recursively collects all plugin configurations that are directly or indirectly referenced by the given
     * plugin configuration. The given plugin itself is not included.
     */
    private Set<MutablePluginConfiguration> getContainedPluginConfigurationObjects(MutablePluginConfiguration pc) {
        Objects.requireNonNull(pc);
        Set<MutablePluginConfiguration> res = Sets.newIdentityHashSet();
        fillWithContainedPluginConfigurationObjects(res, pc);
        // The start configuration is added by the fill below and removed here.
        res.remove(pc);
        return res;
    }

    /**
     * <p>
     * Collects plugin configurations which are directly referenced by the given plugin configuration in any of its
     * plugin, plugin list and plugin map properties in all environments.
     * </p>
     * <p>
     * This plugin configuration is not included in the result.
     * </p>
     */
    private Set<MutablePluginConfiguration> getDirectlyReferencedPluginConfigurationObjects(MutablePluginConfiguration pc) {
        // May contain null from unset plugin properties.
        Set<MutablePluginConfiguration> res = new HashSet<>();
        doForAllDirectlyReferencedPluginConfigurationObjects(pc, res::add);
        return res;
    }

    /**
     * Returns <code>true</code>, if there are any compositional parents of <code>orphan</code> in the pool.
     *
     * @param orphan plugin configuration object. It may be in pool and even in configTreeRoots. It may be a root !
     */
    public boolean hasCompositionalParents(PluginConfiguration orphan) {
        return CompositionalParents.builder()
                .pool(pool)
                .pluginConfiguration(orphan)
                .build()
                .hasCompositionalParents();
    }

    /**
     * Collects all plugin configurations that are directly or indirectly referenced recursively in a plugin configuration.
     */
    private void fillWithContainedPluginConfigurationObjects(Set<MutablePluginConfiguration> res, MutablePluginConfiguration pc) {
        Objects.requireNonNull(res);
        // Unset plugin properties pass null to the consumer; it is ignored here.
        if (pc == null) {
            return;
        }
        if (!res.add(pc)) {
            return;
        }

        doForAllDirectlyReferencedPluginConfigurationObjects(pc, p -> fillWithContainedPluginConfigurationObjects(res, p));
    }

    private void doForAllDirectlyReferencedPluginConfigurationObjects(MutablePluginConfiguration config, Consumer<MutablePluginConfiguration> pluginConsumer) {
        Objects.requireNonNull(config);
        for (ConfigurationEnvironment env : config.getLocallyUsedConfigurationEnvironments()) {
            for (PropertyConfiguration propertyConfiguration : config.getEnvironmentSpecificProperties(env).getAllProperties()) {

                if (propertyConfiguration instanceof PluginPropertyConfiguration) {
                    // The value may be null, so callers of this method must accept null.
                    pluginConsumer.accept((MutablePluginConfiguration) ((PluginPropertyConfiguration) propertyConfiguration).getValue());
                } else if (propertyConfiguration instanceof PluginListPropertyConfiguration pluginListPropertyConfiguration) {
                    List<PluginConfiguration> containedPlugins = pluginListPropertyConfiguration.getValue();
                    if (containedPlugins != null) {
                        for (PluginConfiguration containedPlugin : containedPlugins) {
                            pluginConsumer.accept((MutablePluginConfiguration) containedPlugin);
                        }
                    }
                } else if (propertyConfiguration instanceof PluginMapPropertyConfiguration pluginMapPropertyConfiguration) {
                    Map<String, PluginConfiguration> containedPlugins = pluginMapPropertyConfiguration.getValue();
                    if (containedPlugins != null) {
                        for (PluginConfiguration containedPlugin : containedPlugins.values()) {
                            pluginConsumer.accept((MutablePluginConfiguration) containedPlugin);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a {@link MutablePluginConfiguration} with the given display name or {@code null}, if it has not been found.
     */
    public MutablePluginConfiguration getByDisplayName(String displayName) {
        Objects.requireNonNull(displayName, "display name must not be null");
        // Linear scan. Display names are unique in the pool, so at most one match exists.
        return pool.stream()
                .filter(pc -> displayName.equals(pc.getPluginDisplayName()))
                .findFirst()
                .orElse(null);
    }

    @Deprecated(since = "8.5")
    public MutablePluginConfiguration getByIdentifier(String displayName) {
        return getByDisplayName(displayName);
    }

    /**
     * Returns a {@link MutablePluginConfiguration} with the given uuid or {@code null}, if it has not been found.
     */
    public @Nullable MutablePluginConfiguration getByUuid(String uuid) {
        Objects.requireNonNull(uuid, "UUID must not be null");
        return pool.stream()
                .filter(pc -> pc.getUuid().equals(uuid))
                .findFirst()
                .orElse(null);
    }

    /**
     * @return the plugin from the pool with the given identity hash code, or {@code null}, if no such plugin has been found.
     */
    public MutablePluginConfiguration getByIdentityHashCode(int identityHashCode) {
        // Identity hash codes are not unique; the first matching configuration is returned.
        return pool.stream()
                .filter(pc -> System.identityHashCode(pc) == identityHashCode)
                .findFirst()
                .orElse(null);
    }

    public boolean displayNameExists(String displayName) {
        return getByDisplayName(displayName) != null;
    }

    @Deprecated(since = "8.5")
    public boolean identifierExists(String displayName) {
        return displayNameExists(displayName);
    }

    /**
     * Removes a plugin configuration and its child nodes if desired. Also, references from the configuration on the
     * outside to this node will be deleted.
     *
     * @param pluginConfigurationToDelete The configuration this method is called from
     * @param deleteDescendant            <code>true</code>, if all descendants of the config should also
     *                                    be deleted, <code>false</code> else
     * @param deleteContainedPlugins      <code>true</code>, if all contained plugins shall also be deleted,
     *                                    <code>false</code> else
     */

    @Override
    public void removePluginConfiguration(PluginConfiguration pluginConfigurationToDelete, boolean deleteDescendant, boolean deleteContainedPlugins)
            throws IllegalStateException {
        if (pluginConfigurationToDelete == null) {
            return;
        }

        // Resynchronises pool and roots with the actual references before the deletion set is
        // computed.
        followAllReferencesAndUpdatePool();

        Set<MutablePluginConfiguration> listOfConfigsToDelete = Sets.newIdentityHashSet();

        synchronized (this) {
            MutablePluginConfiguration mutableToDelete = (MutablePluginConfiguration) pluginConfigurationToDelete;
            listOfConfigsToDelete.add(mutableToDelete);
            // Parent-child descendants only. Configurations embedded through plugin properties are
            // handled by deleteContainedPlugins.
            Set<MutablePluginConfiguration> descendants = getDescendants(pluginConfigurationToDelete);
            if (deleteDescendant) {
                listOfConfigsToDelete.addAll(descendants);
            } else {
                //check for existing children to ensure the children are not orphaned
                if (!descendants.isEmpty()) {
                    // Nothing has been deleted yet when this throws.
                    throw new IllegalStateException("Cannot remove plugin configuration: descendants (parent-child) still refer to it.");
                }
            }

            if (deleteContainedPlugins) {
                // delete contained (only if desired)
                Set<MutablePluginConfiguration> containedPlugins = getContainedPluginConfigurationObjects(mutableToDelete);
                listOfConfigsToDelete.addAll(containedPlugins);
            } else {
                // If the check below throws, the detachment has already taken effect.
                detachPlugins(pluginConfigurationToDelete);
                if (!getContainedPluginConfigurationObjects(mutableToDelete).isEmpty()) {
                    throw new IllegalStateException(
                            "Detach plugins failed. Plugin configuration should have no referenced plugins, but it does.");
                }

            }

            // remove parent relationships to the configs about to be removed
            for (PluginConfiguration configToDelete : listOfConfigsToDelete) {
                for (MutablePluginConfiguration pc : pool) {
                    if (pc.getParentConfiguration() == configToDelete) { // relationship
                        pc.removeParent();
                    }
                }
            }

            for (MutablePluginConfiguration configToDelete : listOfConfigsToDelete) {
                // remove the configs about to be removed from the tree roots
                removeConfigFromRoots(configToDelete);
            }

            for (MutablePluginConfiguration configToDelete : listOfConfigsToDelete) {
                // remove plugin configurations
                pool.remove(configToDelete);
            }

            // Recomputed after the pool shrinks, so contexts used only by removed configurations
            // disappear.
            refreshAllConfigurationContexts();


            // clear all references from ALL plugins to any configuration about to be removed from list
            // (in particular, also from descendants)
            for (PluginConfiguration configToDelete : listOfConfigsToDelete) {
                for (PluginConfiguration pc : pool) {
                    for (ConfigurationEnvironment env : pc.getLocallyUsedConfigurationEnvironments()) {
                        for (PropertyConfiguration propertyConfiguration : pc.getEnvironmentSpecificProperties(env).getAllProperties()) {
                            if (propertyConfiguration instanceof PluginPropertyConfiguration
                                    && ((PluginPropertyConfiguration) propertyConfiguration).getValue() == configToDelete) {
                                ((PluginPropertyConfiguration) propertyConfiguration).setValue(null);
                            } else if (propertyConfiguration instanceof PluginListPropertyConfiguration) {
                                List<PluginConfiguration> listElems = ((PluginListPropertyConfiguration) propertyConfiguration).getValue();
                                if (listElems != null) {
                                    listElems.removeIf(plugin -> plugin == configToDelete);
                                }
                            } else if (propertyConfiguration instanceof PluginMapPropertyConfiguration) {
                                Map<String, PluginConfiguration> map = ((PluginMapPropertyConfiguration) propertyConfiguration).getValue();
                                if (map != null) {
                                    String key = null;
                                    for (Map.Entry<String, PluginConfiguration> mapEntry : map.entrySet()) {
                                        if (mapEntry.getValue() == configToDelete) {
                                            key = mapEntry.getKey();
                                            break;
                                        }
                                    }
                                    if (key != null) {
                                        map.remove(key);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void followAllReferencesAndUpdatePool() {
        synchronized (this) {
            //Best effort in order to enforce that the pool and the configRoots contain only configurations which are truly part of
            // the configUnderEdit.
            Set<MutablePluginConfiguration> localPool = Set.copyOf(pool);
            for (MutablePluginConfiguration pc : localPool) {
                addPluginWithContainedAndAncestorsToPool(pc);
            }

            for (MutablePluginConfiguration pc : configTreeRoots) {
                addPluginWithContainedAndAncestorsToPool(pc);
            }
        }
    }

    public void addConfigurationContext(ConfigurationContext context) {
        Objects.requireNonNull(context);
        synchronized (this) {
            addedConfigContexts.add(context);
        }
    }

    /**
     * Removes a {@link ConfigurationContext} from the set of contexts in the configuration dictionary and deletes all
     * property configurations that refer to it.
     *
     * @throws NullPointerException       if context is <code>null</code>
     * @throws IllegalArgumentException   if <code>context</code> is the {@link ConfigurationContext#defaultContext()
     *                                    default context}
     */
    public void removeConfigurationContext(ConfigurationContext context) {
        Objects.requireNonNull(context);
        // The default context always exists and cannot be removed.
        Validate.isTrue(!context.isDefaultContext(), "Cannot remove default context!");
        synchronized (this) {
            addedConfigContexts.remove(context);
            // Properties are removed below too, so the context is not registered again through
            // them.
            referencedConfigContexts.remove(context);

            // remove properties in context
            for (MutablePluginConfiguration pc : pool) {
                pc.removeAllPropertiesForContext(context);
            }
        }
    }

    /**
     * @return all configuration contexts in the configuration (plus the {@link ConfigurationContext#defaultContext() default context}).
     */
    public SortedSet<ConfigurationContext> getConfigurationContexts() {
        SortedSet<ConfigurationContext> set = new TreeSet<>(referencedConfigContexts);
        set.addAll(addedConfigContexts);
        // The default context is always listed, even if nothing uses it.
        set.add(ConfigurationContext.defaultContext());
        return set;
    }

    /**
     * @return the common environment plus all configuration environments locally used by any plugin configuration.
     */
    public SortedSet<ConfigurationEnvironment> getConfigurationEnvironments() {
        SortedSet<ConfigurationEnvironment> set = new TreeSet<>();
        set.add(ConfigurationEnvironment.common());
        for (PluginConfiguration pc : pool) {
            set.addAll(pc.getLocallyUsedConfigurationEnvironments());
        }
        return set;
    }

    private void refreshAllConfigurationContexts() {
        // Rebuilt from scratch; explicitly added contexts are kept separately and are unaffected.
        referencedConfigContexts.clear();
        for (MutablePluginConfiguration pc : pool) {
            pc.addLocallyUsedConfigurationContextsInAllEnvironments(referencedConfigContexts);
        }
    }

    public Set<ConfigurationContext> getDeletableContexts() {
        // A new sorted set, so removing from it leaves the dictionary unchanged.
        Set<ConfigurationContext> res = getConfigurationContexts();
        res.remove(ConfigurationContext.defaultContext());
        return res;
    }

    /**
     * Searches for plugin configurations matching the given search terms and scope.
     *
     * @param scope       the scope in which the search terms must be present (at least one for each search
     *                    term)
     * @param searchTerms search terms; blank terms are ignored. If no terms are given, an empty set
     *                    is returned.
     */
    public Set<PluginConfiguration> getMatchingPluginConfigurations(SearchScope scope, String... searchTerms) {
        Objects.requireNonNull(scope, "scope must not be null");

        // No terms give an empty set. Terms that are all blank give the whole pool.
        if (searchTerms == null || searchTerms.length == 0) {
            return new HashSet<>();
        }

        Set<PluginConfiguration> remainingConfigs = new HashSet<>(pool);
        for (String searchTerm : searchTerms) {
            if (StringUtils.isNotBlank(searchTerm)) {
                // Each term narrows the previous result, so all terms must match.
                remainingConfigs = PluginConfigurationSearch.search(remainingConfigs, scope, searchTerm);
            }
        }
        return remainingConfigs;
    }

    public Set<MutablePluginConfiguration> getUnconnectedItems(Set<String> treeRootIdentifiers) {
        // Roots without a display name count as unconnected unless the set contains null.
        return configTreeRoots.stream()
                .filter(pc -> !treeRootIdentifiers.contains(pc.getPluginDisplayName()))
                .collect(Collectors.toSet());
    }

    public void addHistoryItem(ConfigHistoryItem configMetaData) {
        Objects.requireNonNull(configMetaData, "config meta data must not be null");
        this.history.add(configMetaData);
    }

    /**
     * Replaces the old plugin configuration with the new plugin configuration. All references and the parent
     * relation between configurations that refer to 'old' are redirected to 'new', in every environment.
     *
     * @param configToReplace old plugin configuration
     * @param newConfig       the new plugin configuration
     */
    public void replacePluginConfigurationInTree(MutablePluginConfiguration configToReplace, MutablePluginConfiguration newConfig) throws ConfigurationException {
        if (configToReplace == null) {
            return;
        }

        Set<MutablePluginConfiguration> set = Sets.newIdentityHashSet();
        set.addAll(pool); // iterate over a copy, since the pool may change while references are redirected

        for (MutablePluginConfiguration pc : set) {
            // The replaced configuration's own references are left unchanged.
            if (pc == configToReplace) {
                continue;
            }

            for (ConfigurationEnvironment env : pc.getLocallyUsedConfigurationEnvironments()) {
                for (PropertyConfiguration propertyConfiguration : pc.getEnvironmentSpecificProperties(env).getAllProperties()) {
                    if (propertyConfiguration instanceof PluginPropertyConfiguration
                            && ((PluginPropertyConfiguration) propertyConfiguration).getValue() == configToReplace) {

                        ((PluginPropertyConfiguration) propertyConfiguration).setValue(newConfig);

                    } else if (propertyConfiguration instanceof PluginListPropertyConfiguration) {

                        List<PluginConfiguration> listElems = ((PluginListPropertyConfiguration) propertyConfiguration).getValue();
                        if (listElems != null) {
                            for (int i = 0; i < listElems.size(); i++) {
                                if (listElems.get(i) == configToReplace) {
                                    listElems.set(i, newConfig);
                                }
                            }
                        }

                    } else if (propertyConfiguration instanceof PluginMapPropertyConfiguration) {

                        Map<String, PluginConfiguration> map = ((PluginMapPropertyConfiguration) propertyConfiguration).getValue();
                        if (map != null) {
                            for (Map.Entry<String, PluginConfiguration> mapEntry : map.entrySet()) {
                                if (mapEntry != null && mapEntry.getValue() == configToReplace) {
                                    mapEntry.setValue(newConfig);
                                }
                            }
                        }

                    }

                }
            }

            // Keeps newConfig from becoming its own parent.
            if (pc.getParentConfiguration() == configToReplace && pc != newConfig) {
                pc.setParentConfiguration(newConfig);
            }
        }

        if (isRegisteredAsRoot(configToReplace)) {
            // The old position is kept, so newConfig takes the replaced root's slot.
            int index = configTreeRoots.indexOf(configToReplace);
            // indexOf() uses equals(), while the root check above uses identity.
            Preconditions.checkState(index >= 0, "index must be >= 0 if registered as roots");

            removeConfigFromRoots(configToReplace);

            // TODO: check compositional or parent relationship ??
            if (!hasCompositionalParents(newConfig)) {
                if (!isRegisteredAsRoot(newConfig)) {
                    addConfigToRoots(newConfig, index);
                }
            } else {
                removeConfigFromRoots(newConfig);
            }
        } else {
            // newConfig now sits where the old configuration was referenced, so it is not a root.
            removeConfigFromRoots(newConfig);
        }

    }

    /**
     * Detaches (sub)plugins from the given {@code Configuration}. All referenced plugins will be disconnected and
     * either added to the configuration tree roots or, if synthetic, removed from the pool.
     *
     * @param pc plugin configuration to detach plugins from
     */
    public void detachPlugins(PluginConfiguration pc) {

        for (ConfigurationEnvironment env : pc.getLocallyUsedConfigurationEnvironments()) {
            for (PropertyConfiguration propertyConfiguration : pc.getEnvironmentSpecificProperties(env).getAllProperties()) {

                // Read before disconnecting, so the detached plugins can still be classified.
                Collection<PluginConfiguration> pluginConfigurationList = propertyConfiguration.getDirectlyReferenced();
                propertyConfiguration.disconnectDirectlyReferenced();
                // Detached plugins referenced by nothing else become roots, or leave the pool if
                // synthetic. Their contained plugins stay pooled.
                addPluginsToRootsOrRemoveFromPoolIfNecessary(pluginConfigurationList);
            }
        }
    }

    /**
     * Cleans up the unconnected plugins from the complete set listed in the pool.
     *
     * @param rootPluginIdentifiers list of identifiers for all plugins that are first level plugins, e.g. the server plugin
     */

    public void cleanUpPlugins(Set<String> rootPluginIdentifiers) {
        // Each unconnected root is detached and then removed with its descendants but without its
        // contained plugins. Detached plugins that nobody else references become new roots, so the
        // method recurses until every root is listed. Example: unlisted root A references B only;
        // the first pass removes A and makes B a root, the second pass removes B.
        for (PluginConfiguration unconnectedPluginConfiguration : getUnconnectedItems(rootPluginIdentifiers)) {
            if (unconnectedPluginConfiguration != null) {
                // Clear all references to contained plugin configurations
                detachPlugins(unconnectedPluginConfiguration);
                // Remove the unconnected plugin configuration
                removePluginConfiguration(unconnectedPluginConfiguration, true, false);
            }
        }
        if (!getUnconnectedItems(rootPluginIdentifiers).isEmpty()) {
            cleanUpPlugins(rootPluginIdentifiers);
        }
    }

    /**
     * Removes the given plugins and, repeatedly, all plugins referenced by them that are no longer connected.
     *
     * @param rootPluginIdentifiers list of identifiers for all plugins that are first level plugins, e.g. the server plugin
     * @param pluginsToDelete       list of plugins that should be deleted
     * @param deleteDescendant      <code>true</code>, if all descendants of the config
     *                              should also be deleted, <code>false</code> else
     */
    @Override
    public void removePluginConfigurationAndUnusedContainedPlugins(Set<String> rootPluginIdentifiers,
                                                                   Set<PluginConfiguration> pluginsToDelete,
                                                                   boolean deleteDescendant) {
        // Removes the given plugins, then repeatedly removes those of their referenced plugins
        // that ended up as unlisted roots. A referenced plugin still used elsewhere is not a root,
        // so it survives. The loop ends when a round removes nothing that references anything.
        Set<PluginConfiguration> containedPlugins = removePluginsAndGetDirectlyReferenced(pluginsToDelete, deleteDescendant);

        while (!containedPlugins.isEmpty()) {
            Set<PluginConfiguration> pluginsToDeleteNext = filterPluginsToRemove(rootPluginIdentifiers, containedPlugins);

            containedPlugins = removePluginsAndGetDirectlyReferenced(pluginsToDeleteNext, deleteDescendant);
        }
    }

    private Set<PluginConfiguration> removePluginsAndGetDirectlyReferenced(Set<PluginConfiguration> pluginsToDelete,
                                                                           boolean deleteDescendant) {
        Set<PluginConfiguration> nextDirectlyReferencedPlugins = new HashSet<>();
        for (PluginConfiguration pc : pluginsToDelete) {
            // References are collected before removal, because removal detaches them.
            nextDirectlyReferencedPlugins.addAll(getDirectlyReferencedPluginConfigurationObjects((MutablePluginConfiguration) pc));
            removePluginConfiguration(pc, deleteDescendant, false);
        }
        return nextDirectlyReferencedPlugins;
    }

    private Set<PluginConfiguration> filterPluginsToRemove(Set<String> rootPluginIdentifiers,
                                                           Set<PluginConfiguration> containedPlugins) {
        Set<PluginConfiguration> nextPluginsToDelete = new HashSet<>(containedPlugins);
        Set<MutablePluginConfiguration> unconnectedItems = getUnconnectedItems(rootPluginIdentifiers);

        // Drops nulls from unset plugin properties, and keeps only plugins whose UUID matches an
        // unconnected root.
        nextPluginsToDelete.removeIf(o -> (o == null) || unconnectedItems.stream().noneMatch(x -> x.getUuid().equals(o.getUuid())));
        return nextPluginsToDelete;
    }

    @Override
    public boolean isGlobalConfig(PluginConfiguration pluginConfiguration, ConfigurationEnvironment env) {
        // Matches on the configured plugin by equals(), whatever its global id.
        GlobalPluginSearchPredicate pluginMatches = (s, pluginConfig) -> pluginConfiguration.equals(pluginConfig);
        return getGlobalPlugin(pluginMatches, env).isPresent();
    }

    @Override
    public void handlePluginPropertyConfigurationChanged(PluginConfigurationPropertyChangedEvent event) {
        PropertyConfiguration newValue = event.getNewValue();
        PropertyConfiguration oldValue = event.getOldValue();

        if (oldValue != null) {
            // Plugins referenced only by the old value become roots, or leave the pool if
            // synthetic.
            addPluginsToRootsOrRemoveFromPoolIfNecessary(oldValue.getDirectlyReferenced());
            if (newValue == null) {
                // deleted a property, so the configuration contexts are no longer up-to-date
                refreshAllConfigurationContexts();
            }
        }
        if (newValue != null) {
            processNewPluginConfigurationInTree(newValue);
            // Registers the context of the changed property so getConfigurationContexts() lists
            // it.
            referencedConfigContexts.add(event.getContext());
        }

        MutablePluginConfiguration pluginConfiguration = event.getPluginConfiguration();
        // Turning a synthetic plugin into a real one is passed up the whole chain of compositional
        // parents.
        propagateSyntheticChangeToCompositionalParents(pluginConfiguration);
    }

    private void propagateSyntheticChangeToCompositionalParents(MutablePluginConfiguration pluginConfiguration) {
        Set<PluginConfiguration> allCompositionalParents
                = CompositionalParents.builder()
                .pool(pool)
                .pluginConfiguration(pluginConfiguration)
                .build()
                .getAllCompositionalParents();
        for (PluginConfiguration parent : allCompositionalParents) {
            final MutablePluginConfiguration compositionalParent = (MutablePluginConfiguration) parent;
            // Recursion stops at parents that are already non-synthetic. A synthetic child never
            // makes a parent synthetic.
            if (compositionalParent != null && compositionalParent.isSynthetic() && !pluginConfiguration.isSynthetic()) {
                compositionalParent.setSynthetic(false);
                propagateSyntheticChangeToCompositionalParents(compositionalParent);
            }
        }
    }

    @Override
    public void handlePluginConfigurationParentChanged(PluginConfigurationParentChangedEvent event) {
        handlePluginConfigurationParentChanged(event.getOldParent(), event.getNewParent());
        propagateSyntheticChangeToCompositionalParents(event.getPluginConfiguration());
    }

    /*
     * Handles the plugin configuration's parent changed event. Processes the plugin configuration in tree based on pool
     * and global config considering the new parent and old parent of the plugin configuration.
     *
     * @param oldParent the old parent of the plugin configuration
     * @param newParent the new parent of the plugin configuration
     */
    private void handlePluginConfigurationParentChanged(MutablePluginConfiguration oldParent,
                                                        MutablePluginConfiguration newParent) {
        if (oldParent != null) {
            // The old parent may now be unreferenced, so it can become a root.
            addPluginToRootsIfNecessary(oldParent);
        }
        if (newParent != null) {
            // The new parent is pooled with its ancestors and taken out of the roots.
            processNewPluginConfigurationInTree(newParent);
        }
    }

    /**
     * Processes all plugin configurations directly referenced by the given property configuration.
     *
     * @param newPluginConfig new property configuration to be processed
     */
    private void processNewPluginConfigurationInTree(PropertyConfiguration newPluginConfig) {
        Collection<PluginConfiguration> pcCollection = newPluginConfig.getDirectlyReferenced();
        for (PluginConfiguration pc : pcCollection) {
            processNewPluginConfigurationInTree((MutablePluginConfiguration) pc);
        }
    }

    private void processNewPluginConfigurationInTree(MutablePluginConfiguration newPluginConfiguration) {
        addPluginWithContainedAndAncestorsToPool(newPluginConfiguration);

        //The new/modified Plugin is referenced somewhere -> no more a new parent of a tree or an orphan
        removeConfigFromRoots(newPluginConfiguration);
    }

    private void addPluginsToRootsOrRemoveFromPoolIfNecessary(Collection<PluginConfiguration> pcCollection) {
        for (PluginConfiguration pc : pcCollection) {
            if (pc != null && !this.hasCompositionalParents(pc)) {
                // Unreferenced synthetic plugins are discarded rather than kept as roots. Only the
                // plugin itself leaves the pool, not the plugins it references.
                if (pc.isSynthetic()) {
                    pool.remove((MutablePluginConfiguration) pc);
                } else {
                    addConfigToRoots((MutablePluginConfiguration) pc);
                }
            }
        }
    }

    private void addPluginToRootsIfNecessary(MutablePluginConfiguration pc) {
        if (pc != null && !this.hasCompositionalParents(pc)) {
            addConfigToRoots(pc);
        }
    }

    private void addConfigToRoots(MutablePluginConfiguration pc) {
        addConfigToRoots(pc, configTreeRoots.size());
    }

    private void addConfigToRoots(MutablePluginConfiguration pc, int index) {
        Objects.requireNonNull(pc, "plugin configuration must not be null");
        // contains() uses equals(), so no duplicate roots are added.
        if (!configTreeRoots.contains(pc)) {
            configTreeRoots.add(index, pc);
            LOG.debug("Added unconnected PluginConfiguration ''{0}'' to configRoots", pc.toString()); //$NON-NLS-1$
        }
    }

    private void removeConfigFromRoots(PluginConfiguration pc) {
        Objects.requireNonNull(pc, "plugin configuration must not be null");
        if (removeFromConfigTreeIfExists(pc)) {
            LOG.debug("Removed existing PluginConfiguration ''{0}'' from configRoots", pc.toString()); //$NON-NLS-1$
        }
    }

    private boolean removeFromConfigTreeIfExists(PluginConfiguration pc) {
        Iterator<MutablePluginConfiguration> rootIterator = configTreeRoots.listIterator();
        while (rootIterator.hasNext()) {
            PluginConfiguration candidate = rootIterator.next();
            // Identity comparison; only the first occurrence is removed.
            if (candidate == pc) {
                rootIterator.remove();
                return true;
            }
        }
        return false;
    }

    public Stream<PropertyConfigurationWithPluginConfiguration> getEnvironmentSpecificProperties(ConfigurationEnvironment env) {
        return getAllPluginConfigurations().stream()
                .flatMap(pc -> mapToPropertyConfigWithPluginConfig(pc, env));
    }

    private Stream<PropertyConfigurationWithPluginConfiguration> mapToPropertyConfigWithPluginConfig(
            PluginConfiguration pc,
            ConfigurationEnvironment env
    ) {
        // Only properties of the given environment, without inheritance.
        return pc.getEnvironmentSpecificProperties(env).getAllPropertiesWithContext().stream()
                .map(propertyWithContext -> new PropertyConfigurationWithPluginConfiguration(
                        propertyWithContext.getPropertyConfiguration(),
                        pc,
                        propertyWithContext.getContext()
                ));
    }

    @SuppressFBWarnings(justification = "generated code")
    public List<ConfigModificationItem> getModifications() {
        return modifications;
    }

    @SuppressFBWarnings(justification = "generated code")
    public boolean isDocumentTypeSnippet() {
        return isDocumentTypeSnippet;
    }

    @SuppressFBWarnings(justification = "generated code")
    public void setConfigVersion(IamVersion configVersion) {
        this.configVersion = configVersion;
    }

    @SuppressFBWarnings(justification = "generated code")
    public IamVersion getConfigVersion() {
        return configVersion;
    }

    @SuppressFBWarnings(justification = "generated code")
    public void setSchemaVersion(ConfigSchemaVersion schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    @SuppressFBWarnings(justification = "generated code")
    public Optional<SensitiveValuesProvider> getSensitiveValuesProvider() {
        return sensitiveValuesProvider;
    }

    @SuppressFBWarnings(justification = "generated code")
    public Supplier<ConfigurationEnvironment> getEnvironment() {
        return environment;
    }

    @FunctionalInterface
    private interface GlobalPluginSearchPredicate {

        /**
         * configuration is null when the global property has no value.
         */
        boolean matches(String globalId, @Nullable PluginConfiguration configuration);
    }

    // plugin is null when the global property is unset; defaultPlugin is null when the property
    // declares no default.
    public record GlobalDescription(
            MutablePluginConfiguration parent,
            String propertyName,
            @Nullable MutablePluginConfiguration plugin,
            @Nullable MutablePluginConfiguration defaultPlugin) {
    }

}
