package com.taldezo.iam.plugin.framework.infrastructure.yaml.export;

import com.taldezo.iam.plugin.framework.application.service.PCModelToPersistenceTranslation;
import com.taldezo.iam.plugin.framework.domain.model.ConfigHistoryMetaDataItem;
import com.taldezo.iam.plugin.framework.domain.model.ConfigRoot;
import com.taldezo.iam.plugin.framework.domain.model.MedusaConfigurationElement;
import com.taldezo.iam.plugin.framework.domain.model.Plugin;
import com.taldezo.iam.plugin.framework.domain.model.modification.connect.ConfigConnectPluginModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.connect.ConfigConnectToListModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.connect.ConfigConnectToMapModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.property.ConfigInsertSimpleListElementModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.property.ConfigRemoveListElementModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.property.ConfigRemovePropertyModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.property.ConfigSetSimplePropertyModification;
import com.taldezo.iam.plugin.framework.domain.model.property.PluginListProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.PluginMapProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.PluginProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.Property;
import com.taldezo.iam.plugin.framework.domain.model.property.SimpleListProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.SimpleProperty;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.export.modification.connect.RepresentConfigConnectPluginModification;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.export.modification.connect.RepresentConfigConnectToListModification;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.export.modification.connect.RepresentConfigConnectToMapModification;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.export.modification.property.RepresentConfigInsertSimpleListElementModification;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.export.modification.property.RepresentConfigRemoveListElementModification;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.export.modification.property.RepresentConfigRemovePropertyModification;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.export.modification.property.RepresentConfigSetSimplePropertyModification;
import com.taldezo.iam.plugin.framework.misc.shortnames.ShortNameMapping;
import com.taldezo.iam.plugin.framework.misc.shortnames.ShortNameMappingFactory;
import com.taldezo.iam.system.version.IamVersion;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.snakeyaml.engine.v2.api.DumpSettings;
import org.snakeyaml.engine.v2.common.FlowStyle;
import org.snakeyaml.engine.v2.common.ScalarStyle;
import org.snakeyaml.engine.v2.exceptions.YamlEngineException;
import org.snakeyaml.engine.v2.nodes.Node;
import org.snakeyaml.engine.v2.nodes.Tag;
import org.snakeyaml.engine.v2.representer.BaseRepresenter;

/**
 * Custom representer (data to Nodes) to write IAM's PC model in YAML format.
 */
public final class IamConfigurationRepresenter extends BaseRepresenter {

  /**
   * Formats in UTC so that the literal Z suffix holds. FastDateFormat can be shared across
   * threads, unlike SimpleDateFormat.
   */
  public static final FastDateFormat HISTORY_DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
      TimeZone.getTimeZone("UTC"));

  /**
   * Insertion order defines the order of root plugins in the export. The key is the root display
   * name and the value holds the accepted class names. Every constructor refills this static map.
   * Putting an existing key again keeps its original position in a LinkedHashMap, so the order
   * stays fixed.
   */
  private static final Map<String, Set<String>> ROOT_PLUGINS_IN_ORDER = new LinkedHashMap<>();
  private static final String ADMINAPP_LEGACY_CLASSPATH = "com.taldezo.iam.admin.app.application.configuration.Adminapp";

  private final Optional<ShortNameMapping> shortNameMapping;
  private final Map<String, Plugin> knownPluginsById;
  private final Map<String, Plugin> knownPluginsByDisplayName;
  private final Set<String> visitedPluginIds;


  /**
   * @param iamConfigElement The PC model of IAM (top-level)
   */
  public IamConfigurationRepresenter(final DumpSettings settings, final MedusaConfigurationElement iamConfigElement) {
    // first of all, we need to fail asap if there is no version available in the top-level
    final String versionString = retrieveIamVersion(iamConfigElement);
    // Checked before anything else because the short-name mapping below is chosen by this version.
    if (!IamVersion.isValidVersion(versionString)) {
      throw new YamlEngineException("IAM version has invalid format: " + versionString);
    }
    // An empty mapping means every type is written with its full class name.
    this.shortNameMapping = ShortNameMappingFactory.INSTANCE.getMapping(IamVersion.fromString(versionString));

    // maintain a (static) map of global identifiers for the root plugins in the order they must appear and the names of plugin classes.
    ROOT_PLUGINS_IN_ORDER.put(ConfigRoot.GLOBAL.getIdentifier(), Set.of(ConfigRoot.GLOBAL.getClassName()));
    ROOT_PLUGINS_IN_ORDER.put(ConfigRoot.LOGINAPP.getIdentifier(), Set.of(ConfigRoot.LOGINAPP.getClassName()));
    // insert the extra class path for adminapp here, since it may appear in old configurations
    ROOT_PLUGINS_IN_ORDER.put(ConfigRoot.ADMINAPP.getIdentifier(),
        Set.of(ConfigRoot.ADMINAPP.getClassName(), ADMINAPP_LEGACY_CLASSPATH));
    ROOT_PLUGINS_IN_ORDER.put(ConfigRoot.TRANSACTION_APPROVAL.getIdentifier(),
        Set.of(ConfigRoot.TRANSACTION_APPROVAL.getClassName()));
    ROOT_PLUGINS_IN_ORDER.put(ConfigRoot.API_POLICY_SERVICE.getIdentifier(),
        Set.of(ConfigRoot.API_POLICY_SERVICE.getClassName()));
    ROOT_PLUGINS_IN_ORDER.put(ConfigRoot.SERVICE_CONTAINER.getIdentifier(),
        Set.of(ConfigRoot.SERVICE_CONTAINER.getClassName()));

    // Holds plugin UUIDs. It starts empty, is filled through putVisitedPlugin as plugins are
    // written, and is read by hasUnvisitedPlugins.
    this.visitedPluginIds = new HashSet<>();

    // defaultFlowStyle is inherited from BaseRepresenter. It is taken from the settings so node
    // representers can read it through getDefaultFlowStyle.
    this.defaultFlowStyle = settings.getDefaultFlowStyle();

    // collect all plugins in a list
    final List<Plugin> allPlugins = new ArrayList<>();
    // Copied into a list because the plugins are streamed twice below.
    iamConfigElement.allPluginsInArbitraryOrder().forEach(allPlugins::add);

    // index all plugins by UUID and by display name for later resolution; duplicate keys fail the collection
    try {
      // Plugins without a UUID are left out of this index. They are therefore never reported by
      // getTopLevelUnconnectedPlugins or hasUnvisitedPlugins.
      this.knownPluginsById = allPlugins.stream()
          .filter(plugin -> plugin.getUuid().isPresent())
          .collect(Collectors.toMap(plugin -> plugin.getUuid().orElseThrow(), plugin -> plugin));
      // Root plugins are resolved through this index, so a root without a display name is never
      // exported as a root.
      this.knownPluginsByDisplayName = allPlugins.stream()
          .filter(plugin -> plugin.getName().isPresent())
          .collect(Collectors.toMap(plugin -> plugin.getName().get(), plugin -> plugin));
    } catch (final Exception e) {
      // Wraps the exception from toMap so that callers only have to handle YamlEngineException.
      throw new YamlEngineException("Failed to collect all plugin IDs and display names: " + e.getMessage(), e);
    }

    // Null values are written by RepresentNull, never by the type-specific representers.
    nullRepresenter = new RepresentNull(this);
    // register all specific representers
    representers.putAll(Map.ofEntries(
        Map.entry(String.class, new RepresentString(this)),
        Map.entry(Boolean.class, new RepresentBoolean(this)),
        Map.entry(Integer.class, new RepresentInteger(this)),

        Map.entry(MedusaConfigurationElement.class, new RepresentMedusaConfigurationElement(this)),
        Map.entry(ConfigHistoryMetaDataItem.class, new RepresentHistoryItem(this)),
        Map.entry(ConfigConnectPluginModification.class, new RepresentConfigConnectPluginModification(this)),
        Map.entry(ConfigConnectToListModification.class, new RepresentConfigConnectToListModification(this)),
        Map.entry(ConfigConnectToMapModification.class, new RepresentConfigConnectToMapModification(this)),
        Map.entry(ConfigRemovePropertyModification.class, new RepresentConfigRemovePropertyModification(this)),
        Map.entry(ConfigSetSimplePropertyModification.class, new RepresentConfigSetSimplePropertyModification(this)),
        Map.entry(ConfigInsertSimpleListElementModification.class, new RepresentConfigInsertSimpleListElementModification(this)),
        Map.entry(ConfigRemoveListElementModification.class, new RepresentConfigRemoveListElementModification(this)),
        Map.entry(Plugin.class, new RepresentPlugin(this)),
        Map.entry(PluginListProperty.class, new RepresentPluginListProperty(this)),
        Map.entry(PluginMapProperty.class, new RepresentPluginMapProperty(this)),
        Map.entry(PluginProperty.class, new RepresentPluginProperty(this)),
        Map.entry(SimpleListProperty.class, new RepresentSimpleListProperty(this)),
        Map.entry(SimpleProperty.class, new RepresentSimpleProperty(this))
    ));
    // Lookups in representers match the exact class only. Any List or Map implementation falls
    // through to these instance-of matches.
    parentClassRepresenters.putAll(Map.ofEntries(
        Map.entry(List.class, new RepresentList(this)),
        Map.entry(Map.class, new RepresentMap(this))
    ));
  }


  /**
   * Re-declared public so that node representers in other packages can build nodes through
   * representer(). The same applies to the overrides below.
   */
  @Override
  public Node representScalar(final Tag tag, final String value, final ScalarStyle style) {
    return super.representScalar(tag, value, style);
  }

  @Override
  public Node representScalar(final Tag tag, final String value) {
    return super.representScalar(tag, value);
  }

  @Override
  public Node representSequence(final Tag tag, final Iterable<?> iterable, final FlowStyle flowStyle) {
    return super.representSequence(tag, iterable, flowStyle);
  }

  @Override
  public Node representMapping(final Tag tag, final Map<?, ?> map, final FlowStyle flowStyle) {
    return super.representMapping(tag, map, flowStyle);
  }


  // --------------------------------------------------------------------------------------------------------------------------------------
  // public efficacy
  // --------------------------------------------------------------------------------------------------------------------------------------

  @VisibleForTesting
  Optional<ShortNameMapping> getShortNameMapping() {
    return shortNameMapping;
  }

  /**
   * Convert the long classpath type identifier into the shorter variant, to be used in YAML documents.
   *
   * @param pluginType The type from PC model (fully-qualified classpath)
   * @return The short name in the shorter variant, if defined for the given type at the given IAM version - otherwise, the classpath of the
   *         plugin type.
   */
  public String transformTypeToShortName(final String pluginType) {
    // Falls back to the full class path when there is no mapping for this version or no short name
    // for the type.
    return getShortNameMapping()
        .flatMap(mapping -> mapping.retrieveShortNameForType(pluginType))
        .orElse(pluginType);
  }

  public FlowStyle getDefaultFlowStyle() {
    return this.defaultFlowStyle;
  }

  public Optional<Plugin> getPluginById(final String id) {
    return Optional.ofNullable(knownPluginsById.get(id));
  }

  public Optional<Plugin> getPluginByDisplayName(final String displayName) {
    return Optional.ofNullable(knownPluginsByDisplayName.get(displayName));
  }

  /**
   * Get an ordered list of all root-level plugins, as they should appear in the YAML export document.
   *
   * @return Ordered list of root-level plugins
   */
  public List<Plugin> getSortedRootPlugins() {
    // The order comes from ROOT_PLUGINS_IN_ORDER. A root whose display name is unknown, or whose
    // type is not among its accepted class names, is skipped. The list may therefore hold fewer
    // than six entries, or none.
    return ROOT_PLUGINS_IN_ORDER.entrySet().stream()
        .filter(entry -> isValidRootPlugin(entry.getKey(), entry.getValue()))
        .map(entry -> knownPluginsByDisplayName.get(entry.getKey()))
        .toList();
  }

  /**
   * Expects a plugin UUID, because hasUnvisitedPlugins compares against the UUID index.
   */
  public void putVisitedPlugin(final String id) {
    visitedPluginIds.add(id);
  }

  public boolean hasVisitedPlugin(final String id) {
    return visitedPluginIds.contains(id);
  }

  /**
   * Get a sorted list of all plugins that comply with the requirements for root-level objects:
   * <ul>
   *   <li>are not connected from other plugins (i.e. UUID appears nowhere)</li>
   *   <li>are top-level plugins, but cannot be identified as the unique root of a given application</li>
   * </ul>
   *
   * @return List of unconnected, top-level plugins, sorted by {@link PCModelToPersistenceTranslation#PLUGIN_SORTER}
   */
  public List<Plugin> getTopLevelUnconnectedPlugins() {
    // get a set of all plugin UUIDs that are referenced in properties (to detect top-level objects)
    final Set<String> referencedIds = knownPluginsById.values().stream()
        .flatMap(plugin -> plugin.getProperties().stream())
        .flatMap(property -> getReferencedIds(property).stream())
        .collect(Collectors.toSet());
    // now subtract the set of UUIDs that *are* referenced. The difference will contain the ones that do not appear in any property
    return SetUtils.difference(knownPluginsById.keySet(), referencedIds).stream()
        .map(this::getPluginById)
        .map(Optional::orElseThrow)
        .filter(plugin -> isNotRootPlugin(plugin))
        .sorted(PCModelToPersistenceTranslation.PLUGIN_SORTER)
        .toList();
  }

  /**
   * True while any indexed UUID has not been passed to putVisitedPlugin. Visited IDs that are not
   * in the index do not affect the result.
   */
  public boolean hasUnvisitedPlugins() {
    return !SetUtils.difference(knownPluginsById.keySet(), visitedPluginIds).isEmpty();
  }


  // --------------------------------------------------------------------------------------------------------------------------------------
  // static efficacy
  // --------------------------------------------------------------------------------------------------------------------------------------

  public static String retrieveIamVersion(final MedusaConfigurationElement iamConfigElement) throws YamlEngineException {
    // The constructor calls this first, so a missing version fails before any indexing.
    return iamConfigElement.getIamVersion().orElseThrow(() -> new YamlEngineException("Found no IAM version for the provided config"));
  }


  // --------------------------------------------------------------------------------------------------------------------------------------
  // private efficacy
  // --------------------------------------------------------------------------------------------------------------------------------------

  private boolean isValidRootPlugin(final String pluginName, final Set<String> classPaths) {
    // A matching name is not enough, because the type must also be among the accepted class names.
    // For example, an adminapp root may carry either the current or the legacy class name.
    return knownPluginsByDisplayName.containsKey(pluginName) &&
        classPaths.contains(knownPluginsByDisplayName.get(pluginName).getType().orElse(""));
  }

  private boolean isNotRootPlugin(final Plugin plugin) {
    final Optional<String> pluginName = plugin.getName();
    // A plugin without a name, or with a name outside the root list, is never a root.
    if (pluginName.isEmpty() || !ROOT_PLUGINS_IN_ORDER.containsKey(pluginName.get())) {
      return true;
    }
    // A plugin named like a root but of another type counts as an ordinary top-level plugin. This
    // is the complement of isValidRootPlugin.
    return ROOT_PLUGINS_IN_ORDER.get(pluginName.get()).stream()
        .noneMatch(classPath -> classPath.equals(plugin.getType().orElse("")));
  }

  /**
   * Collects plugin IDs from all sub-plugins of the given property.
   *
   * @param property property of which to collect all referenced Plugin-IDs
   * @return List of IDs of all referenced plugins
   */
  private List<String> getReferencedIds(final Property property) {
    // Simple and simple-list properties never reference plugins.
    return switch (property) {
      case final PluginProperty pluginProperty -> getReferencedIdsFromPluginProperty(pluginProperty);
      case final PluginListProperty listProperty -> getReferencedIdsFromPluginListProperty(listProperty);
      case final PluginMapProperty mapProperty -> getReferencedIdsFromPluginMapProperty(mapProperty);
      default -> List.of();
    };
  }

  /**
   * @param pluginProperty property of which to collect all referenced Plugin-IDs
   * @return List of IDs of all referenced plugins
   */
  private static List<String> getReferencedIdsFromPluginProperty(final PluginProperty pluginProperty) {
    final List<String> referencedIds = new ArrayList<>();
    final Optional<Plugin> plugin = pluginProperty.getValue();
    // Both the reference and the nested plugin's own UUID are collected. A plugin defined inline
    // in a property is therefore not top-level either.
    plugin.flatMap(Plugin::getUuidRef).ifPresent(referencedIds::add);
    plugin.flatMap(Plugin::getUuid).ifPresent(referencedIds::add);
    return referencedIds;
  }

  /**
   * Collects plugin UUIDs and UUID refs from the plugins of a list property. A plugin referenced this way is not the (potentially) unique
   * top-level object of a configuration.
   *
   * @param listProperty property of which to collect all referenced Plugin-IDs
   * @return List of IDs of all referenced plugins
   */
  private static List<String> getReferencedIdsFromPluginListProperty(final PluginListProperty listProperty) {
    final List<String> referencedIds = new ArrayList<>();
    // Same rule as for single plugin properties, applied to every list entry.
    listProperty.getPlugins().forEach(p -> {
      p.getUuidRef().ifPresent(referencedIds::add);
      p.getUuid().ifPresent(referencedIds::add);
    });
    return referencedIds;
  }

  /**
   * Collects plugin UUIDs and UUID refs from the plugins of a map property. A plugin referenced this way is not the (potentially) unique
   * top-level object of a configuration.
   *
   * @param mapProperty property of which to collect all referenced Plugin-IDs
   * @return List of IDs of all referenced plugins
   */
  private static List<String> getReferencedIdsFromPluginMapProperty(final PluginMapProperty mapProperty) {
    final List<String> referencedIds = new ArrayList<>();
    // Only map values hold plugins. Map keys are never collected as IDs.
    mapProperty.getPluginMap().values().forEach(p -> {
      p.getUuidRef().ifPresent(referencedIds::add);
      p.getUuid().ifPresent(referencedIds::add);
    });
    return referencedIds;
  }
}
