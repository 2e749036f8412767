/*
 * Converts a raw YAML root map into a MedusaConfigurationElement by reading and checking the
 * schemaVersion string, binding the map to ConfigElement with a strict Jackson mapper, and then
 * walking each top-level plugin and its plugin-valued properties recursively. Every inline plugin,
 * however deeply nested, is added as a top-level plugin, and the property that held it keeps only
 * a Plugin carrying its uuidRef. Steps that need every explicit id to be known are queued as
 * Runnables and run after the walk: id generation first, then parent resolution. References by ref
 * are checked against the known ids last. Nothing clears the instance's id and queue state, so a
 * second parse on the same instance still sees the first parse's ids.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.importer;

import com.taldezo.iam.plugin.framework.application.service.ConfigReader;
import com.taldezo.iam.plugin.framework.domain.model.ConfigHistoryMetaDataItem;
import com.taldezo.iam.plugin.framework.domain.model.MedusaConfigurationElement;
import com.taldezo.iam.plugin.framework.domain.model.Plugin;
import com.taldezo.iam.plugin.framework.domain.model.property.PluginListProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.PluginMapProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.PluginProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.SimpleListProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.SimpleProperty;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.element.ConfigElement;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.element.HistoryElement;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.element.PluginElementOrReference;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.element.PluginListPropertyValueElement;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.element.PluginMapPropertyValueElement;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.element.PluginPropertyValueElement;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.element.SimpleListPropertyValueElement;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.element.SimplePropertyValueElement;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.property.PluginListPropertyElement;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.property.PluginMapPropertyElement;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.property.PluginPropertyElement;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.property.PropertyElement;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.property.SimpleListPropertyElement;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.property.SimplePropertyElement;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.util.YamlDocumentType;
import com.taldezo.iam.plugin.framework.misc.shortnames.ShortNameMapping;
import com.taldezo.iam.plugin.framework.misc.shortnames.ShortNameMappingFactory;
import com.taldezo.iam.security.util.crypto.random.AlphanumericRandomStringGenerator;
import com.taldezo.iam.system.version.ConfigSchemaVersion;
import com.taldezo.iam.system.version.IamVersion;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class YamlConfigurationParser {

  /**
   * Supplies the six-character random suffix for generated ids; generateId retries on collisions.
   */
  private static final Supplier<String> ID_GENERATOR =
      () -> AlphanumericRandomStringGenerator.generateAlphanumericRandomString(6);

  private final ObjectMapper mapper;

  /**
   * Holds every explicit id and every generated id; it is used for duplicate detection, uniqueness
   * of generated ids and checking both ref and parentRef targets.
   */
  private final Set<String> knownIds = new HashSet<>();

  /**
   * Holds only ids whose plugin has a display name, because resolveParent uses that name as the
   * child's template.
   */
  private final Map<String, String> idToDisplayName = new HashMap<>();

  /**
   * Deferred until all explicit ids are in knownIds, so a generated id cannot clash with an
   * explicit id declared later in the document.
   */
  private final List<Runnable> idGenerators = new ArrayList<>();
  /**
   * Run after idGenerators, because resolveParent's error messages call getUuid().orElseThrow(),
   * which needs every plugin to have a uuid.
   */
  private final List<Runnable> parentConnectors = new ArrayList<>();
  /**
   * Collects ref targets during the walk and checks them afterwards, so a reference may name a
   * plugin declared further down.
   */
  private final Set<String> pluginReferences = new HashSet<>();
  /**
   * When empty, types pass through convertShortNameToType unchanged.
   */
  private final Optional<ShortNameMapping> shortNameMapping;

  public YamlConfigurationParser(IamVersion version) {
    this.shortNameMapping = ShortNameMappingFactory.INSTANCE.getMapping(version);
    // Makes unknown or ignored properties, numeric enum values and duplicate tree keys fail
    // binding instead of being silently accepted; deactivating default typing keeps type hints in
    // the input from selecting classes.
    mapper =
        new ObjectMapper()
            .enable(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES)
            .enable(DeserializationFeature.FAIL_ON_NUMBERS_FOR_ENUMS)
            .enable(DeserializationFeature.FAIL_ON_READING_DUP_TREE_KEY)
            .enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .deactivateDefaultTyping();
  }

  public MedusaConfigurationElement parseToConfigurationElement(Map<?, ?> topLevelRawMap)
      throws ConfigReader.ConfigLoaderException {
    // First parse only the schema version, so that we can decide how to parse the rest.
    var schemaVersion = extractSchemaVersion(topLevelRawMap);

    ConfigElement config = translateMapBySchema(topLevelRawMap, schemaVersion);
    // Validation runs before any plugin is registered, so an invalid document leaves the id state
    // untouched.
    config.validate();

    var iamConfiguration = new MedusaConfigurationElement();
    iamConfiguration.setSchemaVersion(schemaVersion);
    iamConfiguration.setDocumentTypeSnippet(config.type() == YamlDocumentType.SNIPPET_DOCUMENT);
    iamConfiguration.setIamVersion(config.metadata().iamVersion());

    // Top-level plugins are registered with no holder; a top-level reference is rejected inside
    // registerPlugin.
    for (PluginElementOrReference plugin : config.spec()) {
      registerPlugin(iamConfiguration, plugin, Optional.empty());
    }
    try {
      idGenerators.forEach(Runnable::run);
      parentConnectors.forEach(Runnable::run);
    } catch (RuntimeException e) {
      // Turns the IllegalStateException thrown by generateId or resolveParent into the checked
      // loader exception.
      throw new ConfigReader.ConfigLoaderException(e.getMessage(), e);
    }
    validatePluginReferences();

    // History items are added in the reverse of their document order.
    config
        .metadata()
        .history()
        .reversed()
        .forEach((h) -> iamConfiguration.addHistoryItem(transformHistoryItem(h)));

    // Modifications resolve short type names through the same mapping that plugin types use.
    config.modifications().forEach(
        modification -> iamConfiguration.addModification(
            modification.toConfigModification(this::convertShortNameToType)));
    return iamConfiguration;
  }

  // Precondition: the map is the YAML "root" element of an IAM configuration.
  private ConfigSchemaVersion extractSchemaVersion(Map<?, ?> topLevelRawMap)
      throws ConfigReader.ConfigLoaderException {
    // This toplevel token is mandatory to help us distinguish between incompatible YAML versions.
    if (!topLevelRawMap.containsKey("schemaVersion")
        || topLevelRawMap.get("schemaVersion") == null) {
      // Rejects both an absent key and a key present with a null value.
      throw new ConfigReader.ConfigLoaderException(
          "Unable to parse YAML configuration due to missing token: schemaVersion");
    }

    var schemaValue = topLevelRawMap.get("schemaVersion");

    // A non-string value, such as a number, is rejected, and the message names its class.
    if (schemaValue instanceof String schemaString) {
      if (!ConfigSchemaVersion.isValidVersion(schemaString)) {
        throw new ConfigReader.ConfigLoaderException("Unsupported schema version: " + schemaString);
      }
      return ConfigSchemaVersion.fromString(schemaString);
    } else {
      throw new ConfigReader.ConfigLoaderException(
          "Schema version token must be a string, but was: "
              + schemaValue.getClass().getSimpleName());
    }
  }

  private ConfigElement translateMapBySchema(
      Map<?, ?> topLevelRawMap, ConfigSchemaVersion schemaVersion)
      throws ConfigReader.ConfigLoaderException {
    // Both YAML spec versions share one binding, while the other versions raise an unchecked
    // IllegalStateException rather than a loader exception.
    return switch (schemaVersion) {
      case YAML_CONFIG_SPEC_8_6, YAML_CONFIG_SPEC_8_4 ->
          translateMapForCommonSchema(topLevelRawMap);
      case UNDEFINED_SCHEMA, XML_CONFIG_SCHEMA ->
          throw new IllegalStateException(
              "Unexpected schema version for YAML config: " + schemaVersion.getVersionString());
    };
  }

  private ConfigElement translateMapForCommonSchema(Map<?, ?> topLevelRawMap)
      throws ConfigReader.ConfigLoaderException {
    try {
      // convertValue reports binding failures, including the strict-mode ones, as
      // IllegalArgumentException.
      return mapper.convertValue(topLevelRawMap, ConfigElement.class);
    } catch (IllegalArgumentException e) {
      throw new ConfigReader.ConfigLoaderException(
          "Invalid configuration found: " + e.getMessage(), e);
    }
  }

  private void validatePluginReferences() throws ConfigReader.ConfigLoaderException {
    // Works on a copy so pluginReferences stays intact, and sorts the leftovers for a stable
    // message: refs {b, a, c} with known {c} gives "Invalid plugin references found: a, b".
    Set<String> invalidReferences = new HashSet<>(pluginReferences);
    invalidReferences.removeAll(knownIds);
    if (!invalidReferences.isEmpty()) {
      throw new ConfigReader.ConfigLoaderException(
          "Invalid plugin references found: "
              + invalidReferences.stream().sorted().collect(Collectors.joining(", ")));
    }
  }

  /**
   * comment becomes the description and the parsed datetime becomes the date.
   */
  private static ConfigHistoryMetaDataItem transformHistoryItem(HistoryElement historyElement) {
    ConfigHistoryMetaDataItem historyItem = new ConfigHistoryMetaDataItem();
    historyItem.setAuthor(historyElement.author());
    historyItem.setDate(historyElement.parsedDatetime());
    historyItem.setDescription(historyElement.comment());
    return historyItem;
  }

  /**
   * pluginReference is the holder Plugin placed in the enclosing property when this plugin is
   * nested, and it is empty at the top level.
   */
  private void registerPlugin(
      MedusaConfigurationElement configuration,
      PluginElementOrReference pluginElementOrReference,
      Optional<Plugin> pluginReference)
      throws ConfigReader.ConfigLoaderException {
    // Only top-level elements can reach this check, because convertToPlugin handles nested
    // references itself.
    if (pluginElementOrReference.isReference()) {
      throw new ConfigReader.ConfigLoaderException(
          "Unexpected plugin reference found to "
              + pluginElementOrReference.getReferenceElement().ref());
    }
    PluginElementOrReference.PluginElement pluginElement =
        pluginElementOrReference.getPluginElement();
    Plugin plugin = new Plugin();

    String id = pluginElement.id();
    // A second add of the same id returns false; null ids skip this check and receive a generated
    // id later.
    if (id != null && !knownIds.add(id)) {
      throw new ConfigReader.ConfigLoaderException("Duplicate UUID found: " + id);
    }
    // The lambda runs after setType below, so generateId can read the type.
    if (id == null) {
      // generate ID later
      idGenerators.add(() -> generateId(plugin, pluginReference));
    }
    // Display names are recorded here only for explicit ids; generateId records them for generated
    // ids.
    if (id != null && pluginElement.displayName() != null) {
      idToDisplayName.put(id, pluginElement.displayName());
    }

    plugin.setUuid(id);
    plugin.setType(convertShortNameToType(pluginElement.type()));
    plugin.setName(pluginElement.displayName());
    plugin.setComment(pluginElement.comment());
    // Resolution is deferred, so a parent may appear after its child in the document.
    if (pluginElement.parentRef() != null) {
      parentConnectors.add(() -> resolveParent(plugin, pluginElement.parentRef()));
    }
    for (PropertyElement property : pluginElement.properties().propertyList()) {
      // Each property kind has its own builder path, and any other PropertyElement subtype is
      // rejected.
      switch (property) {
        case SimplePropertyElement simplePropertyElement ->
            addSimpleProperty(plugin, simplePropertyElement);
        case SimpleListPropertyElement simpleListPropertyElement ->
            addSimpleListProperty(plugin, simpleListPropertyElement);
        case PluginPropertyElement pluginPropertyElement ->
            addPluginProperty(plugin, pluginPropertyElement, configuration);
        case PluginListPropertyElement pluginListPropertyElement ->
            addPluginListProperty(plugin, pluginListPropertyElement, configuration);
        case PluginMapPropertyElement pluginMapPropertyElement ->
            addPluginMapProperty(plugin, pluginMapPropertyElement, configuration);
        default ->
            throw new ConfigReader.ConfigLoaderException(
                "Unknown property type: " + property.getClass().getName());
      }
    }
    // Added after its properties are processed, so nested plugins enter the configuration before
    // the plugin that encloses them.
    configuration.addToplevelPlugin(plugin);
  }

  private String convertShortNameToType(String shortNameOrType) {
    // If there is no mapping for this version, or the mapping has no entry for the name, the input
    // is returned as given.
    return shortNameMapping
        .flatMap(mapper -> mapper.retrieveTypeForShortName(shortNameOrType))
        .orElse(shortNameOrType);
  }

  /**
   * Builds the simple type name plus a dash and a random suffix: type "a.b.Foo" gives an id like
   * "Foo-k3X9aQ", and a type without dots is used whole.
   */
  private void generateId(Plugin plugin, Optional<Plugin> pluginReference) {
    String type =
        plugin
            .getType()
            .orElseThrow(
                () -> new IllegalStateException("Plugin found without type: " + plugin));
    // use the simple class name, if the type is fully qualified
    String classSimpleName = type.contains(".") ? StringUtils.substringAfterLast(type, ".") : type;
    String id;
    // Draws new suffixes until the id matches no explicit or previously generated id.
    do {
      id = classSimpleName + "-" + ID_GENERATOR.get();
    } while (knownIds.contains(id));

    plugin.setUuid(id);
    // The holder was created with a null uuidRef because the element had no id, so here it is
    // pointed at the generated id.
    if (pluginReference.isPresent()) {
      pluginReference.get().setUuidRef(id);
    }
    knownIds.add(id);
    // If there is a name, the display name for the auto-assigned id is the same as the name
    if (plugin.getName().isPresent()) {
      idToDisplayName.put(id, plugin.getName().get());
    }
  }

  /**
   * Sets the child's template to the parent's display name, not to the parent's id, after checking
   * in order that the parent exists, that it has a display name and that it is not the child
   * itself.
   */
  private void resolveParent(Plugin plugin, String parentIdRef) {
    String parentDisplayName = idToDisplayName.get(parentIdRef);

    // The display-name lookup happens earlier but is checked after this check, so an unknown id
    // reports as nonexistent rather than as unnamed.
    if (!knownIds.contains(parentIdRef)) {
      throw new IllegalStateException(
          "Plugin with id '%s' references a nonexistent parent plugin with id '%s'"
              .formatted(plugin.getUuid().orElseThrow(), parentIdRef));
    }
    if (parentDisplayName == null) {
      throw new IllegalStateException(
          "Plugin with id '%s' references a parent plugin with id '%s' but parent is missing a display name"
              .formatted(plugin.getUuid().orElseThrow(), parentIdRef));
    }
    if (parentIdRef.equals(plugin.getUuid().orElseThrow())) {
      throw new IllegalStateException(
          "Plugin with id '%s' references itself as parent".formatted(parentIdRef));
    }

    plugin.setTemplate(parentDisplayName);
  }

  /**
   * Adds one SimpleProperty per value element, all under the same name, each with its own env,
   * context, storage id and variable; three values add three properties.
   */
  private static void addSimpleProperty(Plugin plugin, SimplePropertyElement propertyElement) {
    for (SimplePropertyValueElement simpleValue : propertyElement.values()) {
      SimpleProperty simpleProperty =
          SimpleProperty.builder()
              .name(propertyElement.name())
              .value(simpleValue.value())
              .envId(simpleValue.env())
              .context(simpleValue.context())
              .secureExternalStorageId(simpleValue.storageId())
              .variable(simpleValue.configVariableString())
              .build();
      plugin.addProperty(simpleProperty);
    }
  }

  private static void addSimpleListProperty(
      Plugin plugin, SimpleListPropertyElement propertyElement) {
    // As with simple properties, each value element becomes its own property, and it carries that
    // element's whole list of values.
    for (SimpleListPropertyValueElement pluginListValue : propertyElement.values()) {
      SimpleListProperty.SimpleListPropertyBuilder simpleListProperty =
          SimpleListProperty.builder()
              .name(propertyElement.name())
              .envId(pluginListValue.env())
              .context(pluginListValue.context())
              .variable(pluginListValue.configVariableString());
      simpleListProperty.values(pluginListValue.values());
      plugin.addProperty(simpleListProperty.build());
    }
  }

  private void addPluginProperty(
      Plugin plugin,
      PluginPropertyElement propertyElement,
      MedusaConfigurationElement configuration)
      throws ConfigReader.ConfigLoaderException {
    for (PluginPropertyValueElement pluginValue : propertyElement.values()) {
      PluginProperty.PluginPropertyBuilder pluginProperty =
          PluginProperty.builder()
              .name(propertyElement.name())
              .envId(pluginValue.env())
              .context(pluginValue.context())
              .variable(pluginValue.configVariableString());
      // A value without a plugin still yields a property, with no plugin set.
      if (pluginValue.plugin() != null) {
        pluginProperty.plugin(convertToPlugin(configuration, pluginValue.plugin()));
      }
      plugin.addProperty(pluginProperty.build());
    }
  }

  private void addPluginListProperty(
      Plugin plugin,
      PluginListPropertyElement propertyElement,
      MedusaConfigurationElement configuration)
      throws ConfigReader.ConfigLoaderException {
    for (PluginListPropertyValueElement pluginListValue : propertyElement.values()) {
      PluginListProperty.PluginListPropertyBuilder pluginProperty =
          PluginListProperty.builder()
              .name(propertyElement.name())
              .envId(pluginListValue.env())
              .context(pluginListValue.context())
              .variable(pluginListValue.configVariableString());

      List<Plugin> values = new ArrayList<>();
      // Entries keep their list order; inline entries are registered recursively as top-level
      // plugins through convertToPlugin.
      for (PluginElementOrReference pluginElementOrReference : pluginListValue.pluginList()) {
        values.add(convertToPlugin(configuration, pluginElementOrReference));
      }

      pluginProperty.innerPlugins(values);

      plugin.addProperty(pluginProperty.build());
    }
  }

  private void addPluginMapProperty(
      Plugin plugin,
      PluginMapPropertyElement propertyElement,
      MedusaConfigurationElement configuration)
      throws ConfigReader.ConfigLoaderException {
    for (PluginMapPropertyValueElement pluginMapValue : propertyElement.values()) {
      PluginMapProperty.PluginMapPropertyBuilder pluginProperty =
          PluginMapProperty.builder()
              .name(propertyElement.name())
              .envId(pluginMapValue.env())
              .context(pluginMapValue.context())
              .variable(pluginMapValue.configVariableString());

      // LinkedHashMap preserves the order in which the map's entries are iterated.
      Map<String, Plugin> values = new LinkedHashMap<>();
      for (Map.Entry<String, PluginElementOrReference> mapEntry :
          pluginMapValue.pluginMap().entrySet()) {
        values.put(mapEntry.getKey(), convertToPlugin(configuration, mapEntry.getValue()));
      }
      pluginProperty.plugins(values);

      plugin.addProperty(pluginProperty.build());
    }
  }

  /**
   * Returns a holder Plugin that has only uuidRef set; the full plugin, if inline, is registered
   * separately.
   */
  private Plugin convertToPlugin(
      MedusaConfigurationElement configuration, PluginElementOrReference pluginValue)
      throws ConfigReader.ConfigLoaderException {
    Plugin pluginRef = new Plugin();
    if (!pluginValue.isReference()) {
      // The id may be null here; generateId later fills both the plugin's uuid and this holder's
      // uuidRef.
      pluginRef.setUuidRef(pluginValue.getPluginElement().id());
      registerPlugin(configuration, pluginValue, Optional.of(pluginRef));
    } else {
      pluginRef.setUuidRef(pluginValue.getReferenceElement().ref());
      // The target is recorded unchecked; validatePluginReferences rejects it after the walk if no
      // plugin has that id.
      pluginReferences.add(pluginValue.getReferenceElement().ref());
    }
    return pluginRef;
  }
}
