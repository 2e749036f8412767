/*
 * Converts a translated configuration into a MedusaConfigurationElement made of plugins,
 * properties, history, versions and modifications. Translation runs in three passes that must stay
 * in this order. First, each plugin configuration that is not synthetic and that the filter
 * accepts becomes a Plugin, stored by object identity in a PCModelConversionResult. Next, each
 * stored plugin gets its properties, built by one visitor per locally used environment and context
 * pair and then sorted. Last, the plugins go into the element in a fixed order, and history and
 * metadata are copied across.
 */
package com.taldezo.iam.plugin.framework.application.service;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.ConfigurationVariable;
import com.taldezo.iam.plugin.api.config.LogTypes;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.property.PropertyConfiguration;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.domain.model.ConfigHistoryMetaDataItem;
import com.taldezo.iam.plugin.framework.domain.model.MedusaConfigurationElement;
import com.taldezo.iam.plugin.framework.domain.model.Plugin;
import com.taldezo.iam.plugin.framework.domain.model.PropertyIdentifier;
import com.taldezo.iam.plugin.framework.domain.model.property.PluginListProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.PluginMapProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.PluginProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.Property;
import com.taldezo.iam.plugin.framework.domain.model.property.SimpleListProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.SimpleProperty;
import com.taldezo.iam.plugin.framework.misc.config.ConfigHistoryItem;
import com.taldezo.iam.plugin.framework.misc.config.properties.PluginListPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.PluginMapPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.PluginPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.PropertyConfigurationVisitor;
import com.taldezo.iam.plugin.framework.misc.config.properties.SimpleListPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.SimplePropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.frompersistence.ClassNameNormalizer;
import com.taldezo.iam.plugin.framework.misc.frompersistence.TranslatedMedusaConfiguration;
import com.taldezo.iam.plugin.impl.PropertyExternalFileUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang3.builder.CompareToBuilder;

public class PCModelToPersistenceTranslation {

  private static final ELogger LOG = ELoggerFactory.getLogger(PCModelToPersistenceTranslation.class);

  /**
   * Orders plugins by type, then by UUID. An absent value counts as "", so a plugin without a type
   * sorts before one typed "a.B".
   */
  public static final Comparator<Plugin> PLUGIN_SORTER =
      (Plugin o1, Plugin o2) -> new CompareToBuilder()
          .append(o1.getType().orElse(""), o2.getType().orElse(""))
          .append(o1.getUuid().orElse(""), o2.getUuid().orElse(""))
          .toComparison();

  /**
   * Translates a given TranslatedMedusaConfiguration and all its contained PCs into a MedusaConfigurationElement.
   */
  public MedusaConfigurationElement translate(TranslatedMedusaConfiguration config) {
    return translate(config, new IncludeAllFilter());
  }

  /**
   * Property conversion depends on the full result buffer from the first pass. Plugin-valued
   * properties are resolved by looking up other converted plugins there. If the two passes were
   * merged, references to plugins not yet converted would turn into empty plugins.
   */
  public MedusaConfigurationElement translate(TranslatedMedusaConfiguration config, TranslationFilter filter) {
    PCModelConversionResult results = convertPluginConfigurationToPluginsOfAllPlugins(config, filter);
    convertPropertiesForLocation(results, filter);
    return createMedusaConfigurationForLocation(config, results, filter);
  }

  private PCModelConversionResult convertPluginConfigurationToPluginsOfAllPlugins(
      TranslatedMedusaConfiguration config, TranslationFilter filter) {

    // all PCs are converted first, so that plugin references in properties can later
    // be resolved against the already converted plugins.

    PCModelConversionResult results = new PCModelConversionResult();
    for (PluginConfiguration pc : config.getAllPluginConfigurations()) {
      if (shallBeTranslated(pc, filter)) {
        results.addResult(pc, convert(pc));
      }
    }
    return results;
  }

  private boolean shallBeTranslated(PluginConfiguration config, TranslationFilter filter) {
    // Synthetic configurations are skipped whatever the filter says, so the filter is never asked
    // about them.
    return (!config.isSynthetic() && filter.includePluginConfiguration(config));
  }

  private Plugin convert(PluginConfiguration config) {
    Plugin plugin = new Plugin();
    convertAttributes(config, plugin);
    return plugin;
  }

  private void convertAttributes(PluginConfiguration config, Plugin plugin) {
    plugin.setType(ClassNameNormalizer.normalizeClassName(config.getPluginClassName()));
    plugin.setName(config.getPluginDisplayName());
    plugin.setComment(config.getComment());
    plugin.setUuid(config.getUuid());

    // The template records only the parent's display name, not a reference to it. requireNonNull
    // throws a NullPointerException if a parent is reported but getParentConfiguration returns
    // null.
    if (config.hasParentConfiguration()) {
      plugin.setTemplate(Objects.requireNonNull(config.getParentConfiguration()).getPluginDisplayName());
    }
  }

  private void convertPropertiesForLocation(PCModelConversionResult results, TranslationFilter filter) {
    // Results come from an identity map, so their order is unspecified. This does not affect the
    // output, because each plugin's properties are sorted afterwards and the top-level plugins are
    // sorted when the element is built.
    for (OnePCConversionResult result : results.getAllResults()) {
      // Applies the same check as shallBeTranslated, so only results that passed it get
      // properties.
      if (shallBeIncludedIntoConfig(result.pluginConfig, filter)) {
        convertProperties(result, results, filter);
      }
    }
  }

  private void convertProperties(OnePCConversionResult result, PCModelConversionResult results, TranslationFilter filter) {
    // The buffer already holds this configuration as a MutablePluginConfiguration, because the
    // cast happened when the result was created. That type is needed for the local visiting used
    // below.
    MutablePluginConfiguration config = result.getPluginConfig();

    List<Property> allProperties = convertAllProperties(results, config, filter);
    sortProperties(allProperties);

    for (Property property : allProperties) {
      result.getPlugin().addProperty(property);
    }
  }

  private List<Property> convertAllProperties(
      PCModelConversionResult results, MutablePluginConfiguration config, TranslationFilter filter) {
    List<Property> allProperties = Lists.newArrayList();

    // A new visitor is created for each environment and context pair. Each visitor fixes the
    // environment and context identifiers that it stamps on its properties and that it passes to
    // the filter. Visiting only locally used pairs leaves out anything the plugin inherits.
    for (ConfigurationEnvironment env : config.getLocallyUsedConfigurationEnvironments()) {
      for (ConfigurationContext context : config.getLocallyUsedConfigurationContexts(env)) {
        PropertyConfigurationToPropertyConverter visitor =
            new PropertyConfigurationToPropertyConverter(results, config, filter, env, context);
        config.visitLocallyInContext(visitor, env, context);
        allProperties.addAll(visitor.properties);
      }
    }
    return allProperties;
  }

  private void sortProperties(List<Property> allProperties) {
    // sorted for a deterministic order
    allProperties.sort(new PCModelPropertySorter());
  }

  private MedusaConfigurationElement createMedusaConfigurationForLocation(TranslatedMedusaConfiguration config,
      PCModelConversionResult results, TranslationFilter filter) {

    MedusaConfigurationElement element = new MedusaConfigurationElement();

    // Plugins are added in configuration order and then re-sorted by type and UUID. The final
    // order does not depend on how the configurations were listed.
    addAllPluginsToTopLevel(config, results, element, filter);
    element.sortToplevelPlugins(PLUGIN_SORTER);

    addConvertedHistoryToMedusaConfigurationElement(config, element);

    convertVersionAndType(config, element);

    addModificationsToMedusaConfigurationElement(config, element);
    return element;
  }

  private void addAllPluginsToTopLevel(TranslatedMedusaConfiguration config, PCModelConversionResult results,
                                       MedusaConfigurationElement element, TranslationFilter filter) {
    for (PluginConfiguration pc : config.getAllPluginConfigurations()) {
      if (shallBeIncludedIntoConfig(pc, filter)) {
        // getBy throws IllegalStateException if this configuration was not converted in the first
        // pass. It is not thrown here, because both passes use the same inclusion check.
        element.addToplevelPlugin(results.getBy(pc).getPlugin());
      }
    }
  }

  private boolean shallBeIncludedIntoConfig(PluginConfiguration config, TranslationFilter filter) {
    return shallBeTranslated(config, filter);
  }

  private void addConvertedHistoryToMedusaConfigurationElement(
      TranslatedMedusaConfiguration config, MedusaConfigurationElement element) {
    List<ConfigHistoryMetaDataItem> history = convertConfigurationHistoryToConfigurationHistoryMetaDataItems(config.getHistory());
    for (ConfigHistoryMetaDataItem historyItem : history) {
      element.addHistoryItem(historyItem);
    }
  }

  private List<ConfigHistoryMetaDataItem> convertConfigurationHistoryToConfigurationHistoryMetaDataItems(List<ConfigHistoryItem> configHistory) {
    List<ConfigHistoryMetaDataItem> convertedHistory = Lists.newArrayList();
    for (ConfigHistoryItem historyItem : configHistory) {
      convertedHistory.add(convert(historyItem));
    }
    return convertedHistory;
  }

  private ConfigHistoryMetaDataItem convert(ConfigHistoryItem historyItem) {
    ConfigHistoryMetaDataItem convertedHistoryItem = new ConfigHistoryMetaDataItem();
    convertedHistoryItem.setAuthor(historyItem.getAuthor());
    convertedHistoryItem.setDate(historyItem.getDate());
    // The history item's comment is stored as the description.
    convertedHistoryItem.setDescription(historyItem.getComment());
    return convertedHistoryItem;
  }

  private void convertVersionAndType(TranslatedMedusaConfiguration config, MedusaConfigurationElement element) {
    // The IAM version is optional. When it is null, the element's IAM version is left unset. The
    // schema version and document-type flag are always copied.
    if (config.getIamVersion() != null) {
      element.setIamVersion(config.getIamVersion().toString());
    }
    element.setSchemaVersion(config.getSchemaVersion());
    element.setDocumentTypeSnippet(config.isDocumentTypeSnippet());
  }

  private void addModificationsToMedusaConfigurationElement(TranslatedMedusaConfiguration config, MedusaConfigurationElement element) {
    // Each modification is transformed on its own and appended in the order the configuration
    // returns them.
    config.getModifications().forEach(
        modification -> element.addModification(
            ConfigModificationItemToConfigModificationTransformer.transform(modification)));
  }

  /**
   * Absent environment ids and contexts compare as "". So a property "a" in the common environment
   * sorts before the same property "a" in environment "prod".
   */
  public static final class PCModelPropertySorter implements Comparator<Property> {
    @Override
    public int compare(Property o1, Property o2) {
      return new CompareToBuilder()
          .append(o1.getName(), o2.getName())
          .append(o1.getEnvId().orElse(""), o2.getEnvId().orElse(""))
          .append(o1.getContext().orElse(""), o2.getContext().orElse(""))
          .toComparison();
    }
  }

  /**
   * Visits the properties that one plugin configuration defines locally for one environment and
   * context. It turns each property the filter accepts into a persistence Property and appends it
   * to the properties list. Plugin-valued entries become UUID references to plugins in the shared
   * result buffer.
   */
  private static final class PropertyConfigurationToPropertyConverter
      implements PropertyConfigurationVisitor {

    private final List<Property> properties = Lists.newArrayList();
    private final PCModelConversionResult results;
    private final PluginConfiguration pluginConfiguration;
    private final TranslationFilter translationFilter;
    private final ConfigurationEnvironment env;
    private final ConfigurationContext context;

    @Override
    public void visit(PluginMapPropertyConfiguration prop) {
      // Rejected properties are left out entirely, not written as empty entries.
      if (!isIncludedByFilter(prop)) {
        return;
      }
      PluginMapProperty map = new PluginMapProperty(prop.getName(), getEnvironmentIdentifier(),
          getContextIdentifier(), prop.getVariable().map(ConfigurationVariable::format));
      Map<String, PluginConfiguration> mapConfig = prop.getValue();
      // A null map still produces a map property, just with no entries. Each value is replaced by
      // a UUID reference to its converted plugin, or by an empty Plugin if that plugin was not
      // converted.
      if (mapConfig != null) {
        // sorting the keys (and therefore the persistency) is a plus for consistency
        SortedSet<String> sortedKeys = new TreeSet<>(mapConfig.keySet());
        for (String key : sortedKeys) {
          map.putPlugin(key, referencePluginForPC(mapConfig.get(key)));
        }
      }
      properties.add(map);
    }

    @Override
    public void visit(PluginListPropertyConfiguration prop) {
      if (!isIncludedByFilter(prop)) {
        return;
      }
      PluginListProperty list = new PluginListProperty(prop.getName(), getEnvironmentIdentifier(),
          getContextIdentifier(), prop.getVariable().map(ConfigurationVariable::format));
      // A null list gives an empty list property. The plugin entries keep their original order,
      // unlike map keys, which are sorted.
      if (prop.getValue() != null) {
        for (PluginConfiguration config : prop.getValue()) {
          list.addPlugin(referencePluginForPC(config));
        }
      }
      properties.add(list);
    }

    @Override
    public void visit(SimpleListPropertyConfiguration prop) {
      if (!isIncludedByFilter(prop)) {
        return;
      }
      SimpleListProperty list = new SimpleListProperty(prop.getName(), getEnvironmentIdentifier(),
          getContextIdentifier(), prop.getVariable().map(ConfigurationVariable::format));
      // String values are copied in their original order. A null list gives an empty
      // SimpleListProperty.
      if (prop.getValue() != null) {
        for (String value : prop.getValue()) {
          list.addValue(value);
        }
      }
      properties.add(list);
    }

    @Override
    public void visit(SimplePropertyConfiguration prop) {
      if (!isIncludedByFilter(prop)) {
        return;
      }
      // If scrambling fails, only this property is dropped and an error is logged. The rest of the
      // translation carries on, so the persisted plugin has no entry for this field.
      try {
        SimpleProperty sp = new SimpleProperty(prop.getName(), getEnvironmentIdentifier(),
            getContextIdentifier(), prop.getVariable().map(ConfigurationVariable::format));
        sp.setValue(determineValue(prop));
        // Only set when an external storage id is present. Otherwise the SimpleProperty keeps its
        // default.
        prop.getExternalStorageId().ifPresent(sp::setSecureExternalStorageId);
        properties.add(sp);
      } catch (InitializeException e) {
        LOG.error(LogTypes.CONFIGURATION_ERROR, "Error scrambling value of field {1}.", new Object[]{prop.getName()}, e);
      }
    }

    private String determineValue(SimplePropertyConfiguration prop) throws InitializeException {
      String value;
      // When the value is not scrambled, it is written unchanged, null included.
      if (prop.isScrambled()) {
        // reuse the original scrambled value if present, otherwise scramble the new value.
        if (prop.getOriginalScrambledValue().isPresent()) {
          value = prop.getOriginalScrambledValue().get();
        } else {
          value = PropertyExternalFileUtils.scrambleString(prop.getValue());
        }
      } else {
        value = prop.getValue();
      }

      return value;
    }

    @Override
    public void visit(PluginPropertyConfiguration pluginPropertyConfig) {
      if (!isIncludedByFilter(pluginPropertyConfig)) {
        return;
      }
      // There are four cases. A synthetic value with a parent is written as a property with no
      // plugin. A synthetic value without a parent is dropped. A non-synthetic value becomes a
      // reference to the plugin it names. A null value gives a property with no plugin.
      if (hasSyntheticValue(pluginPropertyConfig) && hasParent(pluginPropertyConfig)) {
        PluginProperty pluginProperty = convert(new PluginPropertyConfiguration(
            pluginPropertyConfig.getName(), null, Optional.empty()));
        properties.add(pluginProperty);
      } else if (hasNonSyntheticValue(pluginPropertyConfig) || hasNullValue(pluginPropertyConfig)) {
        PluginProperty pluginProperty = convert(pluginPropertyConfig);
        properties.add(pluginProperty);
      }
    }

    // if we have a synthetic value, we need to check if there is a parent for this config.
    // if there is a parent config, we need to add a null value; otherwise we drop to set a null property.

    private boolean hasSyntheticValue(PluginPropertyConfiguration pluginPropertyConfig) {
      return pluginPropertyConfig.getValue() != null
          && pluginPropertyConfig.getValue().isSynthetic();
    }

    private boolean hasParent(PluginPropertyConfiguration pluginPropertyConfig) {
      // Because && binds tighter than ||, this reads as: the plugin has a parent configuration, OR
      // the property is defined for this exact pair and that pair is not the common default. For
      // example, a parentless plugin whose property is defined only in the common environment with
      // the default context returns false.
      return pluginConfiguration.hasParentConfiguration()
          || isPropertyDefinedForSpecificEnvironmentAndContext(pluginPropertyConfig)
            && (!context.isDefaultContext() || !env.isCommonEnvironment());
    }

    private boolean isPropertyDefinedForSpecificEnvironmentAndContext(PluginPropertyConfiguration pluginPropertyConfig) {
      return pluginConfiguration
          .isPropertyDefinedForEnvironmentAndContext(pluginPropertyConfig.getName(), env, context);
    }

    private boolean hasNullValue(PluginPropertyConfiguration pluginPropertyConfiguration) {
      return pluginPropertyConfiguration.getValue() == null;
    }

    private boolean hasNonSyntheticValue(PluginPropertyConfiguration pluginPropertyConfiguration) {
      return pluginPropertyConfiguration.getValue() != null
          && !pluginPropertyConfiguration.getValue().isSynthetic();
    }

    /**
     * The variable is copied in its formatted form, even when no plugin ends up being set.
     */
    private PluginProperty convert(PluginPropertyConfiguration pluginPropertyConfig) {
      PluginProperty pluginProperty =
          new PluginProperty(
              pluginPropertyConfig.getName(),
              getEnvironmentIdentifier(),
              getContextIdentifier(),
              pluginPropertyConfig.getVariable().map(ConfigurationVariable::format));
      setConfiguredPluginOnPluginPropertyIfItIsNotSynthetic(pluginPropertyConfig, pluginProperty);
      return pluginProperty;
    }

    private void setConfiguredPluginOnPluginPropertyIfItIsNotSynthetic(PluginPropertyConfiguration prop,
        PluginProperty pluginProp) {
      // A synthetic or null value leaves the plugin unset. Only real configurations are turned
      // into references.
      if (hasNonSyntheticValue(prop)) {
        pluginProp.setPlugin(referencePluginForPC(prop.getValue()));
      }
    }

    private Plugin referencePluginForPC(PluginConfiguration config) {
      // Configurations that were filtered out, synthetic or never converted are not in the buffer.
      // Null is never a key either, because OnePCConversionResult rejects a null configuration
      // before put runs.
      if (!results.contains(config)) {
        // dummy plugin for configs that were not converted (including null)
        return new Plugin();
      }

      // The reference holds only the target's UUID, not a copy of the whole plugin.
      return results.getBy(config).createDirectReference();
    }

    @SuppressFBWarnings(justification = "generated code")
    public PropertyConfigurationToPropertyConverter(
        PCModelConversionResult results, PluginConfiguration pluginConfiguration,
        TranslationFilter translationFilter,  ConfigurationEnvironment env,
        ConfigurationContext context) {
      this.results = results;
      this.pluginConfiguration = pluginConfiguration;
      this.translationFilter = translationFilter;
      this.env = env;
      this.context = context;
    }

    private Optional<String> getContextIdentifier() {
      // A null context identifier becomes an empty Optional. The environment already returns an
      // Optional.
      return Optional.ofNullable(context.getIdentifier());
    }

    private Optional<String> getEnvironmentIdentifier() {
      return env.getIdentifier();
    }

    private boolean isIncludedByFilter(PropertyConfiguration prop) {
      // The filter is asked once per property per environment and context pair. It can therefore
      // keep a property in one environment and drop it in another.
      return translationFilter.includePropertyFilter(pluginConfiguration,
          PropertyIdentifier.by(prop.getName(), env, context));
    }
  }

  /**
   * Work buffer for the conversion results.
   */
  public static final class PCModelConversionResult {

    /**
     * Entries are keyed by object identity. A lookup only finds a result when given the very same
     * configuration instance, even if another instance has equal content.
     */
    private final Map<PluginConfiguration, OnePCConversionResult> results = Maps.newIdentityHashMap();

    public void addResult(PluginConfiguration config, Plugin plugin) {
      results.put(config, new OnePCConversionResult(config, plugin));
    }

    public OnePCConversionResult getBy(PluginConfiguration pluginConfig) {
      OnePCConversionResult result = results.get(pluginConfig);
      // Failing here means a property or top-level entry asked for a configuration that the first
      // pass skipped.
      Preconditions.checkState(result != null, "Given PluginConfiguration was not converted");
      return result;
    }

    public boolean contains(PluginConfiguration pluginConfig) {
      return results.containsKey(pluginConfig);
    }

    public Collection<OnePCConversionResult> getAllResults() {
      return results.values();
    }
  }

  /**
   * Tuple like container for a single PC conversion result.
   */
  public static final class OnePCConversionResult {
    private final MutablePluginConfiguration pluginConfig;
    private final Plugin converted;

    public OnePCConversionResult(PluginConfiguration pluginConfig, Plugin converted) {
      // Throws NullPointerException for a null argument. Throws ClassCastException if the
      // configuration is not a MutablePluginConfiguration, which property conversion relies on.
      this.pluginConfig = (MutablePluginConfiguration) Preconditions.checkNotNull(pluginConfig);
      this.converted = Preconditions.checkNotNull(converted);
    }

    public MutablePluginConfiguration getPluginConfig() {
      return pluginConfig;
    }

    public Plugin getPlugin() {
      return converted;
    }

    private Plugin createDirectReference() {
      Plugin directReference = new Plugin();
      // Throws NoSuchElementException if the converted plugin has no UUID. Such a plugin cannot be
      // referenced by another plugin's property.
      directReference.setUuidRef(converted.getUuid().orElseThrow());
      return directReference;
    }
  }

}
