/*
 * Applies edits to one in-memory plugin configuration dictionary, either by importing a YAML
 * snippet or through direct public calls that connect plugins and set, insert or remove
 * properties. An import runs in a fixed order: optionally suffix the snippet's plugin IDs and the
 * IDs its modifications reference, reject ID clashes, then reject or rename clashing display
 * names, merge the snippet's tree roots into the dictionary, and finally run the snippet's
 * modification list. Each modification is checked against its target plugin's type, turned into a
 * Runnable, run, and reported as VALID, SKIPPED or FAILED. Every edit builds a new property from a
 * copy of the locally defined one and stores it with setProperty for the given environment and
 * context.
 */
package com.taldezo.iam.plugin.config.manipulator;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.property.PropertyConfiguration;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationDictionary;
import com.taldezo.iam.plugin.framework.misc.config.modification.AbstractConfigModificationItem;
import com.taldezo.iam.plugin.framework.misc.config.modification.ConfigModificationItem;
import com.taldezo.iam.plugin.framework.misc.config.modification.connect.ConfigConnectModificationItem;
import com.taldezo.iam.plugin.framework.misc.config.modification.connect.ConfigConnectPluginModificationItem;
import com.taldezo.iam.plugin.framework.misc.config.modification.connect.ConfigConnectToListModificationItem;
import com.taldezo.iam.plugin.framework.misc.config.modification.connect.ConfigConnectToMapModificationItem;
import com.taldezo.iam.plugin.framework.misc.config.modification.connect.ConfigInsertionPosition;
import com.taldezo.iam.plugin.framework.misc.config.modification.property.ConfigDeletionTarget;
import com.taldezo.iam.plugin.framework.misc.config.modification.property.ConfigInsertSimpleListElementModificationItem;
import com.taldezo.iam.plugin.framework.misc.config.modification.property.ConfigRemoveListElementModificationItem;
import com.taldezo.iam.plugin.framework.misc.config.modification.property.ConfigRemovePropertyModificationItem;
import com.taldezo.iam.plugin.framework.misc.config.modification.property.ConfigSetSimplePropertyModificationItem;
import com.taldezo.iam.plugin.framework.misc.config.properties.PluginListPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.PluginMapPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.PluginPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.SimpleListPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.SimplePropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.shortnames.ShortNameMappingFactory;
import com.taldezo.iam.plugin.framework.misc.util.PluginConfigurationDictionaryUtils;
import com.taldezo.iam.system.config.ConfigFormat;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * An instance keeps the same dictionary for its whole life, so each import or edit works on the
 * state left by earlier calls on that instance.
 */
public class ConfigManipulationService {

    private static final ELogger LOG = ELoggerFactory.getLogger(ConfigManipulationService.class);

    /**
     * Labels keyed by the exact runtime class of a modification; the label becomes the identifier
     * in each ModificationResult and in the per-result log lines, such as "Remove Property".
     * Map.of makes the table immutable.
     */
    private static final Map<Class<? extends AbstractConfigModificationItem>, String> MODIFICATION_ITEM_TYPE_TO_IDENTIFIER = Map.of(
        ConfigConnectPluginModificationItem.class, "Connect Plugin",
        ConfigConnectToListModificationItem.class, "Connect Plugin To List",
        ConfigConnectToMapModificationItem.class, "Connect Plugin To Map",
        ConfigRemovePropertyModificationItem.class, "Remove Property",
        ConfigSetSimplePropertyModificationItem.class, "Set Simple Property",
        ConfigInsertSimpleListElementModificationItem.class, "Insert Simple List Element",
        ConfigRemoveListElementModificationItem.class, "Remove List Element");

    /**
     * The dictionary every import and edit changes in place; the public edit methods return this
     * same object rather than a copy.
     */
    private final PluginConfigurationDictionary configDictionary;
    /**
     * Name of the configuration shown in log messages; it plays no part in any lookup or edit.
     */
    private final String configSource;

    /**
     * Loads the dictionary once initially; it is then modified with all the specified snippets.
     */
    public ConfigManipulationService(Path configFile) {
        // A dictionary read from a file gets a supplier that yields Optional.empty() for sensitive
        // values, plus the common environment; snippets imported later reuse whatever this
        // dictionary holds for both.
        this.configDictionary = PluginConfigurationDictionaryUtils.loadDictionaryFromFile(
            configFile, ConfigFormat.YAML_FORMAT, Optional::empty, ConfigurationEnvironment::common);
        // Path.getFileName() returns null for a path with no elements; String.valueOf then yields
        // the text "null" instead of throwing.
        this.configSource = String.valueOf(configFile.getFileName());
    }

    /**
     * Works on the given dictionary directly, so the caller sees every change the service makes to
     * it.
     */
    public ConfigManipulationService(PluginConfigurationDictionary configDictionary, String configSource) {
        this.configDictionary = configDictionary;
        this.configSource = configSource;
    }

    /**
     * Imports the configuration dictionary and validations of the {@code snippetFile} and then imports
     * its plugin definitions into the configuration.
     * Additionally, it executes the modifications within the snippet's {@code modifications} element
     * on the configuration.
     *
     * @param snippetFile               The snippet to import and apply
     * @param onDisplayNameConflict     How to react on conflicts of plugin display names between the snippet for import
     *                                  and the product config
     * @param idSuffix                  An optional suffix to add to the ids of the imported plugins.
     *
     * @return the import result containing the dictionary and the results of the modifications
     *
     * @throws DuplicateIdsDuringSnippetImportException If idSuffix is empty and any existing ID
     *                                                  clashes with any ID defined in the snippet.
     * @throws DuplicateIdsDuringSnippetImportException If idSuffix is defined but still leads to duplicate IDs.
     * @throws DuplicateDisplayNamesDuringSnippetImportException If {@code onDisplayNameConflict} is {@code FAIL} and
     *                                                           any existing display name matches with any display
     *                                                           name in the snippet.
     */
    public SnippetImportResult importConfigurationSnippet(
            Path snippetFile, OnDisplayNameConflict onDisplayNameConflict, Optional<String> idSuffix) {

        // The snippet is parsed with the product dictionary's sensitive values provider and
        // environment, so its values resolve under the same settings as the configuration it is
        // merged into.
        PluginConfigurationDictionary snippetDictionary = PluginConfigurationDictionaryUtils.loadDictionaryFromFile(
            snippetFile, ConfigFormat.YAML_FORMAT, configDictionary::getSensitiveValuesProvider,
            configDictionary.getEnvironment());

        // Order matters: IDs are suffixed before the clash check so the check sees the final IDs,
        // display names are settled before any plugin joins the dictionary, and modifications run
        // last so they act on a dictionary that already holds the snippet's trees.
        validateAndResolveIdConflictsInSnippet(idSuffix, snippetDictionary);
        validateAndResolveDisplayNameConflictsInSnippet(onDisplayNameConflict, snippetDictionary);
        mergePluginTreeRootsFromSnippetIntoConfiguration(snippetFile, snippetDictionary);

        // The returned result wraps configDictionary itself; skippable and unskippable problems in
        // modifications are reported in it rather than thrown.
        return applyModificationsFromSnippet(snippetFile, snippetDictionary.getModifications());
    }

    /**
     * Suffixing is optional, but the clash check always runs; with a suffix it catches suffixed
     * IDs that still collide with existing ones.
     */
    private void validateAndResolveIdConflictsInSnippet(
            Optional<String> idSuffix, PluginConfigurationDictionary snippetDictionary) {
        if (idSuffix.isPresent()) {
            // Example: with suffix "v2", snippet plugin "login" becomes "login-v2", and a snippet
            // modification targeting "login" is rewritten to target "login-v2".
            Map<String, String> originalToSuffixedUuids = addSuffixToAllPluginIds(snippetDictionary, idSuffix.get());
            addSuffixToAllModificationIds(snippetDictionary.getModifications(), originalToSuffixedUuids);
        }
        checkForIdConflicts(configDictionary, snippetDictionary, idSuffix.isPresent());
    }

    /**
     * Renames each non-synthetic snippet plugin in place to "<old>-<suffix>" and returns the
     * old-to-new mapping; LinkedHashMap keeps the snippet's plugin order.
     */
    private Map<String, String> addSuffixToAllPluginIds(
            PluginConfigurationDictionary snippetDictionary, String suffix) {
        Map<String, String> originalToSuffixedUuid = new LinkedHashMap<>();
        // Synthetic plugins keep their IDs and get no entry in the mapping, so modification
        // references to them stay unchanged.
        snippetDictionary.getAllPluginConfigurations().stream()
            .filter(Predicate.not(PluginConfiguration::isSynthetic))
            .forEach(config -> {
                String oldUuid = config.getUuid();
                String newUuid = oldUuid + "-" + suffix;
                config.setUuid(newUuid);
                originalToSuffixedUuid.put(oldUuid, newUuid);
            });
        return originalToSuffixedUuid;
    }

    private void addSuffixToAllModificationIds(
            List<ConfigModificationItem> modifications, Map<String, String> originalToSuffixedUuids) {
        // Update targetId and sourceId (if modification implements ConnectModification)
        for (ConfigModificationItem modification : modifications) {
            // IDs absent from the mapping, such as plugins that already exist in the product
            // configuration, are left as they are, so a snippet modification can still point at a
            // product plugin.
            if (originalToSuffixedUuids.containsKey(modification.targetId())) {
                modification.setTargetId(originalToSuffixedUuids.get(modification.targetId()));
            }
            // Only connect modifications carry a source plugin; the pattern binding lets the
            // second condition reuse the cast value.
            if (modification instanceof ConfigConnectModificationItem connectModification
                    && originalToSuffixedUuids.containsKey(connectModification.sourceId())) {
                connectModification.setSourceId(originalToSuffixedUuids.get(connectModification.sourceId()));
            }
        }
    }

    /**
     * The configDictionary parameter hides the field; the only caller passes the field. Conflicts
     * are the IDs found in both dictionaries, with no filtering by synthetic flag.
     */
    private void checkForIdConflicts(PluginConfigurationDictionary configDictionary,
                                     PluginConfigurationDictionary snippetDictionary,
                                     boolean hasIdSuffix) {
        // Stream.toList() returns an unmodifiable list, so it is copied into a HashSet that
        // retainAll can shrink.
        var configIds = new HashSet<>(configDictionary.getAllPluginConfigurations().stream()
            .map(PluginConfiguration::getUuid).toList());
        var snippetIds = snippetDictionary.getAllPluginConfigurations().stream()
            .map(PluginConfiguration::getUuid).collect(Collectors.toSet());
        // After this, configIds holds only the shared IDs. Example: product {a, b} and snippet {b,
        // c} leave {b}, and the import stops.
        configIds.retainAll(snippetIds);
        if (!configIds.isEmpty()) {
            // The hint depends on whether a suffix was already used: with one, only a different
            // suffix helps; without one, the message points to the --id-suffix option.
            if (hasIdSuffix) {
                throw new DuplicateIdsDuringSnippetImportException(configIds, "Please specify another unique suffix.");
            }
            throw new DuplicateIdsDuringSnippetImportException(configIds,
                "To automatically append a suffix to every ID in the snippet, specify a unique suffix "
                    + "using --id-suffix.");
        }
    }

    private void validateAndResolveDisplayNameConflictsInSnippet(
            OnDisplayNameConflict onDisplayNameConflict, PluginConfigurationDictionary snippetDictionary) {
        // Any value other than FAIL, null included, takes the renaming branch.
        if (onDisplayNameConflict == OnDisplayNameConflict.FAIL) {
            checkForDisplayNameConflicts(configDictionary, snippetDictionary);
        } else {
            resolveDisplayNameConflicts(configDictionary, snippetDictionary);
        }
    }

    private void checkForDisplayNameConflicts(
            PluginConfigurationDictionary configDictionary, PluginConfigurationDictionary snippetDictionary) {
        // Display name clashes are found the same way as ID clashes: the product names, copied
        // into a mutable set, are intersected with the snippet names, and any overlap aborts the
        // import before anything is merged.
        var configDisplayNames = new HashSet<>(streamOfDisplayNames(configDictionary).toList());
        var snippetDisplayNames = streamOfDisplayNames(snippetDictionary).collect(Collectors.toSet());
        configDisplayNames.retainAll(snippetDisplayNames);
        if (!configDisplayNames.isEmpty()) {
            throw new DuplicateDisplayNamesDuringSnippetImportException(configDisplayNames,
                "To automatically rename conflicting display names, specify "
                    + "--on-display-name-conflict=rename.");
        }
    }

    /**
     * Plugins without a display name are dropped, so null never counts as a clash.
     */
    private Stream<String> streamOfDisplayNames(PluginConfigurationDictionary configDictionary) {
        return configDictionary.getAllPluginConfigurations().stream()
            .map(PluginConfiguration::getPluginDisplayName)
            .filter(Objects::nonNull);
    }

    private void resolveDisplayNameConflicts(
            PluginConfigurationDictionary configDictionary, PluginConfigurationDictionary snippetDictionary) {
        // This set starts with the product names and grows with every snippet name kept or
        // assigned, so later snippet plugins are checked against earlier ones too.
        var configDisplayNames = new HashSet<>(streamOfDisplayNames(configDictionary).toList());
        snippetDictionary.getAllPluginConfigurations().stream()
            // Plugins without display names are left without one
            .filter(c -> c.getPluginDisplayName() != null)
            .forEach(mutablePluginConfiguration -> checkAndResolveDisplayNameConflict(
                mutablePluginConfiguration, configDisplayNames));
    }

    /**
     * Renames the plugin in place when its display name is already taken, then records the
     * resulting name. Example: with "Login" and "Login-1" taken, the candidates are "Login-1" and
     * then "Login-2", which is chosen; a second snippet plugin called "Login" then ends up as
     * "Login-3".
     */
    private static void checkAndResolveDisplayNameConflict(
            MutablePluginConfiguration pluginConfiguration, Set<String> existingDisplayNames) {
        if (existingDisplayNames.contains(pluginConfiguration.getPluginDisplayName())) {
            // Find a suitable display name by appending an increasing suffix
            int i = 1;
            String displayNameCandidate;
            // The counter starts at 1 for each plugin, so the suffix is the smallest free number,
            // not a count of renames done so far.
            do {
                displayNameCandidate = pluginConfiguration.getPluginDisplayName() + "-" + i++;
            } while (existingDisplayNames.contains(displayNameCandidate));
            // The message is logged before the rename, so getPluginDisplayName still returns the
            // old name here.
            LOG.info("Renaming display name of plugin from snippet from %s to %s due to a conflict with an existing display name".formatted(
                LogUtil.logSafeQuote(pluginConfiguration.getPluginDisplayName()), LogUtil.logSafeQuote(displayNameCandidate)));
            pluginConfiguration.setPluginDisplayName(displayNameCandidate);
        }
        // Keep track of display names in the snippet
        // so that there's no conflict between imported plugins as well
        existingDisplayNames.add(pluginConfiguration.getPluginDisplayName());
    }

    private void mergePluginTreeRootsFromSnippetIntoConfiguration(
            Path snippetFile, PluginConfigurationDictionary snippetDictionary) {
        // The count logged is the number of snippet tree roots, which is also the number of calls
        // made below.
        LOG.info(String.format("Merging %d plugin tree roots from %s into %s.",
            snippetDictionary.getConfigTreeRoots().size(), snippetFile.getFileName(), configSource));
        // Each snippet root is handed to addConfigTreeRootPluginConfiguration on the product
        // dictionary; only roots are passed, not each plugin separately.
        snippetDictionary.getConfigTreeRoots().forEach(configDictionary::addConfigTreeRootPluginConfiguration);
    }

    private SnippetImportResult applyModificationsFromSnippet(
            Path snippetFile,
            List<ConfigModificationItem> modifications) {
        // With no modifications the import is finished once the trees are merged, and the result
        // carries an empty result list.
        if (modifications.isEmpty()) {
            LOG.info("Snippet import completed successfully.");
            return new SnippetImportResult(configDictionary, List.of());
        } else {
            LOG.info(String.format("Applying configuration modifications from snippet %s.", snippetFile.getFileName()));
            // All modifications run before anything is counted; a problem in one does not stop the
            // rest, so the counts cover the whole list.
            SnippetImportResult result = new SnippetImportResult(configDictionary, applyConfigModifications(modifications));
            // Failures only change how the summary is logged here; the result is returned the same
            // way, and the caller decides what to do with it.
            if (result.hasFailures()) {
                LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, String.format(
                    "Snippet import aborted due to failures while applying modifications. All changes have been rolled back. "
                        + "Summary: VALID=%d SKIPPED=%s FAILED=%d",
                    result.getValidModificationsCount(),
                    result.getSkippedModificationCount(),
                    result.getFailureModificationCount()
                ));
            } else {
                LOG.info(String.format(
                    "Snippet import completed successfully including modifications. Summary: VALID=%d SKIPPED=%s",
                    result.getValidModificationsCount(),
                    result.getSkippedModificationCount()
                ));
            }
            // Details for each modification are logged after the summary, in the same order as the
            // snippet's list.
            logModificationResults(result.modificationResults());
            return result;
        }
    }

    private void logModificationResults(List<ModificationResult> modificationResults) {
        for (ModificationResult modificationResult : modificationResults) {
            // Example line: "SKIPPED: Remove Property - Cannot remove property. Plugin with id 'x'
            // does not exist."; failed entries go to warn, the rest to info.
            String logMessage = String.format("%s: %s - %s",
                modificationResult.status().name(),
                modificationResult.identifier(),
                modificationResult.message()
            );
            if (modificationResult.isFailed()) {
                LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, logMessage);
            } else {
                LOG.info(logMessage);
            }
        }
    }

    /**
     * Applies the given modifications on the {@link #configDictionary}.
     * Errors don't impact execution of following modifications but might shift the indices of the
     * affected dictionaries.
     *
     * @return a summary of results for all modifications
     */
    private List<ModificationResult> applyConfigModifications(List<ConfigModificationItem> modifications) {
        // Modifications run one after another in list order, each on the dictionary as left by the
        // ones before, so an earlier insert or removal changes the indices a later one sees. Only
        // the two config manipulation exceptions are turned into results; any other exception,
        // such as the IllegalStateException for an unknown modification type, leaves this stream
        // and ends the whole run.
        return modifications.stream()
            .map(this::applyModification)
            .toList();
    }

    /**
     * Maps one modification to a ModificationResult. Building the action is inside the try as
     * well, so a type mismatch found by validateTargetType is reported as FAILED rather than
     * thrown.
     */
    private ModificationResult applyModification(ConfigModificationItem modification) {
        // Looked up by exact class, not by instanceof.
        String modificationIdentifier = MODIFICATION_ITEM_TYPE_TO_IDENTIFIER.get(modification.getClass());
        try {
            // The action methods do their lookups and checks before their setProperty call, so a
            // problem they raise leaves the targeted property as it was.
            actionForModification(modification).run();
            return new ModificationResult(
                ModificationStatus.VALID,
                modificationIdentifier,
                successMessageForModification(modification, PropertyInfo.toPropertyInfo(modification))
            );
        } catch (SkippableConfigManipulationException e) {
            // A missing failOnError counts as true, so a skippable problem becomes FAILED unless
            // the snippet sets failOnError to false; for example a missing plugin with failOnError
            // false gives SKIPPED.
            if (modification.failOnError().orElse(true)) {
                return new ModificationResult(ModificationStatus.FAILED, modificationIdentifier, e.getMessage());
            } else {
                return new ModificationResult(ModificationStatus.SKIPPED, modificationIdentifier, e.getMessage());
            }
        } catch (UnskippableConfigManipulationException e) {
            // Unskippable problems, such as a wrong property type or an out-of-range index, are
            // FAILED whatever failOnError says.
            return new ModificationResult(ModificationStatus.FAILED, modificationIdentifier, e.getMessage());
        }
    }

    /**
     * Prepares an action to be run against the {@link #configDictionary}.
     * This method validates the obtained modification's target type to fail early if provided bad config.
     */
    private Runnable actionForModification(ConfigModificationItem modification) {
        // Runs now, before any Runnable exists, so a target of the wrong type fails without the
        // action being built or run.
        validateTargetType(modification);
        // Most cases return a lambda that does the work when run; the list insert, simple-list
        // insert and list removal cases call helpers that pick the concrete operation from the
        // position or deletion target right away.
        return switch(modification) {
            case ConfigConnectPluginModificationItem pluginModification ->
                () -> connect(ConnectInfo.toConnectInfo(pluginModification));
            case ConfigConnectToMapModificationItem toMapModification ->
                () -> connectToMap(ConnectInfo.toConnectInfo(toMapModification), toMapModification.key());
            case ConfigConnectToListModificationItem toListModification ->
                connectToPluginList(toListModification);
            case ConfigRemovePropertyModificationItem removePropertyItem ->
                () -> removeProperty(PropertyInfo.toPropertyInfo(removePropertyItem));
            case ConfigSetSimplePropertyModificationItem setSimplePropertyItem ->
                () -> setSimpleProperty(
                    PropertyInfo.toPropertyInfo(setSimplePropertyItem), setSimplePropertyItem.value());
            case ConfigInsertSimpleListElementModificationItem insertSimpleListElementItem ->
                insertIntoSimpleList(insertSimpleListElementItem);
            case ConfigRemoveListElementModificationItem removeListElementItem ->
                removeListElement(removeListElementItem);
            // Reached for a modification class with no case here; the IllegalStateException is not
            // one that applyModification catches.
            default -> throw new IllegalStateException("Unexpected modification: " + modification.getClass().getSimpleName());
        };
    }

    /**
     * A target plugin that does not exist passes this check; the later lookup inside the action
     * reports it as a skippable problem instead.
     */
    private void validateTargetType(ConfigModificationItem modification) {
        MutablePluginConfiguration plugin = configDictionary.getByUuid(modification.targetId());
        // targetType must equal the plugin's class name exactly; no short-name translation is
        // applied to the comparison.
        if (plugin != null && !modification.targetType().equals(plugin.getPluginClassName())) {
            throw new UnskippableConfigManipulationException(
                "The referenced plugin with id '%s' has type '%s', but the specified modification type is '%s'."
                    .formatted(modification.targetId(),
                        Optional.ofNullable(configDictionary.getConfigVersion())
                            .flatMap(ShortNameMappingFactory.INSTANCE::getMapping)
                            .flatMap(mapping -> mapping.retrieveShortNameForType(plugin.getPluginClassName()))
                            .orElse(plugin.getPluginClassName()),
                        modification.targetType()));
        }
    }

    /**
     * Builds the VALID message from the modification's own fields plus the context and environment
     * already extracted into propertyInfo; its cases match those of actionForModification.
     */
    private String successMessageForModification(ConfigModificationItem modification, PropertyInfo propertyInfo) {
        return switch (modification) {
            case ConfigConnectPluginModificationItem pluginMod -> "Successfully connected plugin '%s' to property '%s' of plugin '%s' (context: %s, environment: %s)."
                .formatted(
                    pluginMod.sourceId(),
                    pluginMod.targetProperty(),
                    pluginMod.targetId(),
                    propertyInfo.context(),
                    propertyInfo.environment()
                );
            case ConfigConnectToMapModificationItem toMapMod -> "Successfully connected plugin '%s' to map property '%s' with key '%s' of plugin '%s' (context: %s, environment: %s)."
                .formatted(
                    toMapMod.sourceId(),
                    toMapMod.targetProperty(),
                    toMapMod.key(),
                    toMapMod.targetId(),
                    propertyInfo.context(),
                    propertyInfo.environment()
                );
            case ConfigRemovePropertyModificationItem removeProperty -> "Successfully removed property '%s' of plugin '%s' (context: %s, environment: %s)."
                .formatted(
                    removeProperty.targetProperty(),
                    removeProperty.targetId(),
                    propertyInfo.context(),
                    propertyInfo.environment()
                );
            case ConfigSetSimplePropertyModificationItem setSimpleMod -> "Successfully set simple property '%s' of plugin '%s' to '%s' (context: %s, environment: %s)."
                .formatted(
                    setSimpleMod.targetProperty(),
                    setSimpleMod.targetId(),
                    setSimpleMod.value().orElse(null),
                    propertyInfo.context(),
                    propertyInfo.environment()
                );
            case ConfigConnectToListModificationItem toListMod -> successMessageForConnectToListModification(toListMod, propertyInfo);
            case ConfigInsertSimpleListElementModificationItem insertSimpleListMod -> successMessageForInsertSimpleListElementModification(insertSimpleListMod, propertyInfo);
            case ConfigRemoveListElementModificationItem removeListElementMod -> successMessageForRemoveListElementModification(removeListElementMod, propertyInfo);
            default -> throw new IllegalStateException("Unexpected modification: " + modification.getClass().getSimpleName());
        };
    }

    private String successMessageForConnectToListModification(ConfigConnectToListModificationItem toListMod, PropertyInfo propertyInfo) {
        // With no default, these four cases cover every kind of ConfigInsertionPosition; the same
        // four kinds drive connectToPluginList.
        return switch (toListMod.position()) {
            case ConfigInsertionPosition.ConfigAtIndex index -> "Successfully connected plugin '%s' to list property '%s' of plugin '%s' at index %d (context: %s, environment: %s)."
                .formatted(
                    toListMod.sourceId(),
                    toListMod.targetProperty(),
                    toListMod.targetId(),
                    index.index(),
                    propertyInfo.context(),
                    propertyInfo.environment()
                );
            case ConfigInsertionPosition.ConfigAfter after -> "Successfully connected plugin '%s' to list property '%s' of plugin '%s' after plugin '%s' (context: %s, environment: %s)."
                .formatted(
                    toListMod.sourceId(),
                    toListMod.targetProperty(),
                    toListMod.targetId(),
                    after.plugin(),
                    propertyInfo.context(),
                    propertyInfo.environment()
                );
            case ConfigInsertionPosition.ConfigBefore before -> "Successfully connected plugin '%s' to list property '%s' of plugin '%s' before plugin '%s' (context: %s, environment: %s)."
                .formatted(
                    toListMod.sourceId(),
                    toListMod.targetProperty(),
                    toListMod.targetId(),
                    before.plugin(),
                    propertyInfo.context(),
                    propertyInfo.environment()
                );
            case ConfigInsertionPosition.ConfigAtEnd ignored -> "Successfully connected plugin '%s' to the end of list property '%s' of plugin '%s' (context: %s, environment: %s)."
                .formatted(
                    toListMod.sourceId(),
                    toListMod.targetProperty(),
                    toListMod.targetId(),
                    propertyInfo.context(),
                    propertyInfo.environment()
                );
        };
    }

    private String successMessageForInsertSimpleListElementModification(ConfigInsertSimpleListElementModificationItem insertElementMod, PropertyInfo propertyInfo) {
        return switch (insertElementMod.position()) {
            case ConfigInsertionPosition.ConfigAtIndex index -> "Successfully set value '%s' at index %d of simple list property '%s' of plugin '%s' (context: %s, environment: %s)."
                .formatted(
                    insertElementMod.value(),
                    index.index(),
                    insertElementMod.targetProperty(),
                    insertElementMod.targetId(),
                    propertyInfo.context(),
                    propertyInfo.environment()
                );
            case ConfigInsertionPosition.ConfigAtEnd ignored -> "Successfully set value '%s' at the end of simple list property '%s' of plugin '%s' (context: %s, environment: %s)."
                .formatted(
                    insertElementMod.value(),
                    insertElementMod.targetProperty(),
                    insertElementMod.targetId(),
                    propertyInfo.context(),
                    propertyInfo.environment()
                );
            // Only index and end positions are handled for simple lists; insertIntoSimpleList
            // already throws for the others before anything runs, so no successful run reaches
            // this branch.
            default -> throw new IllegalStateException("Unexpected insertion position: " + insertElementMod.position().getClass().getSimpleName());
        };
    }

    private String successMessageForRemoveListElementModification(ConfigRemoveListElementModificationItem removeElementMod, PropertyInfo propertyInfo) {
        // Index and value are the two deletion targets handled, with no default, matching
        // removeListElement.
        return switch (removeElementMod.deletionTarget()) {
            case ConfigDeletionTarget.ConfigByIndex byIndex -> "Successfully removed list element at index %d from list property '%s' of plugin '%s' (context: %s, environment: %s)."
                .formatted(
                    byIndex.index(),
                    removeElementMod.targetProperty(),
                    removeElementMod.targetId(),
                    propertyInfo.context(),
                    propertyInfo.environment()
                );
            case ConfigDeletionTarget.ConfigByValue byValue -> "Successfully removed list element with value '%s' from list property '%s' of plugin '%s' (context: %s, environment: %s)."
                .formatted(
                    byValue.value(),
                    removeElementMod.targetProperty(),
                    removeElementMod.targetId(),
                    propertyInfo.context(),
                    propertyInfo.environment()
                );
        };
    }

    /**
     * Connect one plugin to another plugin.
     * If the destination property is not defined locally in the targeted environment and context,
     * it is created.
     *
     * @return The updated configuration dictionary.
     */
    public PluginConfigurationDictionary connect(ConnectInfo c) {

        // Destination is looked up before source, so when both IDs are missing the reported
        // problem is the destination.
        LOG.info(
            String.format("Connecting plugin '%s' to property '%s' of plugin '%s' (context: %s, environment: %s). Config source: %s.",
                c.sourcePluginId(), c.destinationProperty(), c.destinationPluginId(),
                c.context(), c.environment(), configSource));

        MutablePluginConfiguration destinationPlugin = getByIdentifierOrThrowSkippableException(
                configDictionary, c.destinationPluginId(), "Cannot connect plugins due to invalid destination.");
        MutablePluginConfiguration sourcePlugin = getByIdentifierOrThrowSkippableException(
                configDictionary, c.sourcePluginId(), "Cannot connect plugins due to invalid source.");

        // Only a property defined locally for this exact environment and context is considered;
        // anything else counts as absent and is created.
        PropertyConfiguration propertyConfiguration = getLocallyDefinedProperty(destinationPlugin,
                c.destinationProperty(), c.environment(), c.context());

        // The new property only has to pass the type check below; its value is replaced by the
        // property built there.
        if (propertyConfiguration == null) {
            // Create a new property on the fly
            propertyConfiguration = new PluginPropertyConfiguration(c.destinationProperty(), sourcePlugin);
        }

        // An existing plugin value is overwritten, not added to: a plugin property holds exactly
        // one plugin.
        if (propertyConfiguration instanceof PluginPropertyConfiguration pluginPropertyConfiguration) {
            // Clone config variable in case it is set
            destinationPlugin.setProperty(new PluginPropertyConfiguration(c.destinationProperty(),
                    sourcePlugin, pluginPropertyConfiguration.getVariable()), c.environment(), c.context());
            return configDictionary;
        }
        // An existing local property of another kind, such as a list or a simple value, makes the
        // connection fail as unskippable.
        throw new UnskippableConfigManipulationException(
                String.format("Cannot connect to plugin property. Destination property '%s' "
                                + "is not of type plugin property in plugin '%s' (context: %s, environment: %s).",
                c.destinationProperty(), c.destinationPluginId(), c.context(), c.environment()));
    }

    /**
     * Connect one plugin to a map property.
     * If the destination property is not defined locally in the targeted environment and context,
     * it is created.
     *
     * @return The updated configuration dictionary.
     */
    public PluginConfigurationDictionary connectToMap(ConnectInfo c, String key) {

        // Same flow as connect, except the property is a map and the source plugin is stored under
        // the given key.
        LOG.info(
            String.format("Connecting plugin '%s' to map property '%s' with key '%s' of plugin '%s' (context: %s, environment: %s). Config source: %s.",
                c.sourcePluginId(), c.destinationProperty(), key, c.destinationPluginId(),
                c.context(), c.environment(), configSource));

        // Both missing-plugin cases are skippable, so failOnError false turns them into SKIPPED.
        MutablePluginConfiguration destinationPlugin = getByIdentifierOrThrowSkippableException(
                configDictionary, c.destinationPluginId(), "Cannot connect to plugin map property due to invalid destination.");
        MutablePluginConfiguration sourcePlugin = getByIdentifierOrThrowSkippableException(
                configDictionary, c.sourcePluginId(), "Cannot connect to plugin map property due to invalid source.");

        PropertyConfiguration propertyConfiguration = getLocallyDefinedProperty(destinationPlugin,
                c.destinationProperty(), c.environment(), c.context());

        // A missing local map property starts as an empty map property named after the destination
        // property.
        if (propertyConfiguration == null) {
            // Create a new property on the fly
            propertyConfiguration = new PluginMapPropertyConfiguration(c.destinationProperty());
        }

        if (propertyConfiguration instanceof PluginMapPropertyConfiguration pluginMapPropertyConfig) {
            // Insert entry into existing map or create a new one
            Optional<Map<String, PluginConfiguration>> existingMap = Optional.ofNullable(pluginMapPropertyConfig.getValue());
            // The new map is a LinkedHashMap copy of the old one, or an empty one when the value
            // is null, so the existing map object is left as it is and entry order is kept.
            Map<String, PluginConfiguration> newMap = existingMap.map(LinkedHashMap::new).orElseGet(LinkedHashMap::new);
            // An existing key is overwritten and keeps its position. Example: {a: P1, b: P2} with
            // key "b" and source S becomes {a: P1, b: S}; key "c" gives {a: P1, b: P2, c: S}.
            newMap.put(key, sourcePlugin);

            // Clone config variable in case it is set
            destinationPlugin.setProperty(new PluginMapPropertyConfiguration(c.destinationProperty(),
                newMap, pluginMapPropertyConfig.getVariable()), c.environment(), c.context());
            return configDictionary;
        }
        throw new UnskippableConfigManipulationException(
                String.format("Cannot connect to plugin map property. Destination property '%s' "
                                + "is not a map in plugin '%s' (context: %s, environment: %s).",
                        c.destinationProperty(), c.destinationPluginId(), c.context(), c.environment()));
    }

    /**
     * The position kind is chosen when the action is built; the lambda calls the matching public
     * method when run. All four routes end in insertIntoPluginList and differ only in how the
     * insertion index is computed from the list.
     */
    private Runnable connectToPluginList(ConfigConnectToListModificationItem toListModification) {
        return switch (toListModification.position()) {
            case ConfigInsertionPosition.ConfigAtIndex index -> () -> insertAtIndex(ConnectInfo.toConnectInfo(toListModification), index.index());
            case ConfigInsertionPosition.ConfigAfter after -> () -> insertAfter(ConnectInfo.toConnectInfo(toListModification), after.plugin());
            case ConfigInsertionPosition.ConfigBefore before -> () -> insertBefore(ConnectInfo.toConnectInfo(toListModification), before.plugin());
            case ConfigInsertionPosition.ConfigAtEnd ignored -> () -> appendToList(ConnectInfo.toConnectInfo(toListModification));
        };
    }

    /**
     * Connect one plugin to another plugin list at the end.
     * If the destination property is not defined locally in the targeted environment and context,
     * it is created.
     *
     * @return The updated configuration dictionary.
     */
    public PluginConfigurationDictionary appendToList(ConnectInfo c) {
        LOG.info(String.format("Connecting plugin '%s' to the end of list property '%s' of plugin '%s' (context: %s, environment: %s). Config source: %s.",
            c.sourcePluginId(), c.destinationProperty(), c.destinationPluginId(),
            c.context(), c.environment(), configSource));

        // The index is the list's size, so the plugin lands after the last element; for an empty
        // or new list that is index 0.
        ToIntFunction<List<PluginConfiguration>> indexFinder = List::size;
        return insertIntoPluginList(c, indexFinder);
    }

    /**
     * Connect a plugin to another plugin list at a specific index.
     * The source plugin is inserted at the given {@code index}, existing elements are
     * shifted to the right.
     * If the destination property is not defined locally in the targeted environment and context,
     * it is created.
     *
     * @return The updated configuration dictionary.
     */
    public PluginConfigurationDictionary insertAtIndex(ConnectInfo c, int index) {
        LOG.info(String.format("Connecting plugin '%s' to list property '%s' of plugin '%s' at index %d (context: %s, environment: %s). Config source: %s.",
                c.sourcePluginId(), c.destinationProperty(), c.destinationPluginId(),
                index, c.context(), c.environment(), configSource));

        // Bounds are checked against the actual list when insertIntoPluginList applies the finder,
        // not when the request is made.
        ToIntFunction<List<PluginConfiguration>> indexFinder = pluginList -> indexWithinBoundsForInsertion(c, pluginList, index);
        return insertIntoPluginList(c, indexFinder);
    }

    /**
     * Connect a plugin to another plugin list before the position of a given plugin.
     * The source plugin is inserted at that position, existing elements are
     * shifted to the right.
     * If the destination property is not defined locally in the targeted environment and context,
     * it is created.
     *
     * @return The updated configuration dictionary.
     */
    public PluginConfigurationDictionary insertBefore(ConnectInfo c, String otherPluginId) {
        LOG.info(String.format("Connecting plugin '%s' to list property '%s' of plugin '%s' before plugin '%s' (context: %s, environment: %s). Config source: %s.",
            c.sourcePluginId(), c.destinationProperty(), c.destinationPluginId(), otherPluginId,
            c.context(), c.environment(), configSource));

        // Inserting at the other plugin's own index pushes it right, placing the source directly
        // before it. Example: [A, B, C] before B gives index 1 and [A, S, B, C].
        ToIntFunction<List<PluginConfiguration>> indexFinder = pluginList -> indexOfOtherPlugin(c, pluginList, otherPluginId);
        return insertIntoPluginList(c, indexFinder);
    }

    /**
     * Connect a plugin to another plugin list after the position of a given plugin.
     * The source plugin is inserted at that position, existing elements are
     * shifted to the right.
     * If the destination property is not defined locally in the targeted environment and context,
     * it is created.
     *
     * @return The updated configuration dictionary.
     */
    public PluginConfigurationDictionary insertAfter(ConnectInfo c, String otherPluginId) {
        LOG.info(String.format("Connecting plugin '%s' to list property '%s' of plugin '%s' after plugin '%s' "
                        + "(context: %s, environment: %s). Config source: %s.",
                c.sourcePluginId(), c.destinationProperty(), c.destinationPluginId(), otherPluginId,
                c.context(), c.environment(), configSource));

        // One past the other plugin's index places the source right after it. Example: [A, B, C]
        // after B gives 1 + 1 = 2 and [A, B, S, C]; after C gives 3, the end of the list.
        ToIntFunction<List<PluginConfiguration>> indexFinder = pluginList -> indexOfOtherPlugin(c, pluginList, otherPluginId) + 1;
        return insertIntoPluginList(c, indexFinder);
    }

    private static int indexWithinBoundsForInsertion(ConnectInfo c, List<PluginConfiguration> pluginList, int index) {
        // The upper bound is size inclusive because inserting at size appends. Example: for [A,
        // B], 0 to 2 are accepted and 3 or -1 fail as unskippable.
        if (index < 0 || index > pluginList.size()) {
            throw new UnskippableConfigManipulationException(
                String.format("Cannot connect to plugin list property. Index %d is out of bounds for destination "
                        + "property '%s' in plugin '%s' (context: %s, environment: %s).",
                    index, c.destinationProperty(), c.destinationPluginId(), c.context(), c.environment()));
        }
        return index;
    }

    /**
     * Matches by UUID, skipping elements whose UUID is null; a plugin not in the list is
     * skippable.
     */
    private static int indexOfOtherPlugin(ConnectInfo c, List<PluginConfiguration> pluginList, String otherPluginId) {
        Optional<PluginConfiguration> otherPlugin = pluginList.stream()
            .filter(p -> p.getUuid() != null && p.getUuid().equals(otherPluginId))
            .findFirst();
        if (otherPlugin.isEmpty()) {
            throw new SkippableConfigManipulationException(String.format(
                "Cannot connect to plugin list property. Referenced plugin '%s' not found in list property '%s' "
                + "of plugin '%s' (context: %s, environment: %s).",
                otherPluginId, c.destinationProperty(), c.destinationPluginId(), c.context(), c.environment()));
        }
        // The position comes from indexOf on the matched element, which compares with equals and
        // returns its first occurrence.
        return pluginList.indexOf(otherPlugin.get());
    }

    /**
     * Shared by the four list-insert methods: resolves both plugins, finds or creates the local
     * list property, rejects a source already in the list, asks indexFinder for the position in a
     * copy of the list, inserts there and stores the copy as a new property.
     */
    private PluginConfigurationDictionary insertIntoPluginList(ConnectInfo c, ToIntFunction<List<PluginConfiguration>> indexFinder) {

        // Here the source is looked up first, the reverse of connect and connectToMap, so a
        // missing source is the problem reported when both are missing.
        MutablePluginConfiguration sourcePlugin = getByIdentifierOrThrowSkippableException(
                configDictionary, c.sourcePluginId(), "Cannot connect to plugin list property due to invalid source.");
        MutablePluginConfiguration destinationPlugin = getByIdentifierOrThrowSkippableException(
                configDictionary, c.destinationPluginId(), "Cannot connect to plugin list property due to invalid destination.");

        PropertyConfiguration propertyConfiguration = getLocallyDefinedProperty(
                destinationPlugin, c.destinationProperty(), c.environment(), c.context());

        if (propertyConfiguration == null) {
            // Create a new property on the fly
            propertyConfiguration = new PluginListPropertyConfiguration(c.destinationProperty());
        }

        if (propertyConfiguration instanceof PluginListPropertyConfiguration pluginListPropertyConfig) {
            // Insert entry into existing list or create a new one
            Optional<List<PluginConfiguration>> existingList = Optional.ofNullable(pluginListPropertyConfig.getValue());
            // Duplicates are detected by UUID; existingList.stream() yields zero or one list, so a
            // null value simply means no duplicates.
            boolean alreadyContainedInList = existingList.stream()
                .flatMap(List::stream)
                .map(PluginConfiguration::getUuid)
                .anyMatch(uuid -> uuid.equals(sourcePlugin.getUuid()));
            // This check runs before indexFinder, so an already present source is reported as
            // skippable even when the requested index or reference plugin would also fail.
            if (alreadyContainedInList) {
                throw new SkippableConfigManipulationException(
                    String.format("Cannot connect to plugin list property. Source plugin '%s' is already contained "
                            + "in destination list '%s' of plugin '%s' (context: %s, environment: %s).",
                        c.sourcePluginId(), c.destinationProperty(), c.destinationPluginId(), c.context(),
                        c.environment()));
            }

            // An ArrayList copy is edited, leaving the existing list value unchanged; the finder
            // sees this copy before the insert, so sizes and indices refer to the list without the
            // source.
            var newList = existingList.map(ArrayList::new).orElseGet(ArrayList::new);
            // The finder may throw here, before any change is stored on the plugin.
            int index = indexFinder.applyAsInt(newList);
            // List.add(int, E) shifts the element at that index and all after it one place right.
            newList.add(index, sourcePlugin);

            // Clone config variable in case it is set
            destinationPlugin.setProperty(
                new PluginListPropertyConfiguration(pluginListPropertyConfig.getName(), newList,
                    pluginListPropertyConfig.getVariable()), c.environment(), c.context());
            return configDictionary;
        }
        // Reached when the local property exists but is another kind, such as a single plugin or a
        // map.
        throw new UnskippableConfigManipulationException(String.format(
            "Cannot connect to plugin list property. Destination property '%s' is not a list "
            + "in plugin '%s' (context: %s, environment: %s).",
            c.destinationProperty(), c.destinationPluginId(), c.context(), c.environment()));
    }

    /**
     * Sets a simple property of the given plugin to the given {@code value} or for empty values
     * to {@code null}.
     * If the property is not defined locally in the targeted environment and context, it is created.
     *
     * @return The updated configuration dictionary.
     */
    public PluginConfigurationDictionary setSimpleProperty(PropertyInfo p, Optional<String> value) {

        // An empty value is logged as 'null'.
        LOG.info(String.format("Setting simple property '%s' of plugin '%s' to '%s' "
                + "(context: %s, environment: %s). Config source: %s.",
                p.property(), p.pluginId(), value.orElse(null), p.context(), p.environment(), configSource));

        MutablePluginConfiguration destinationPlugin = getByIdentifierOrThrowSkippableException(
                configDictionary, p.pluginId(), "Cannot set simple property.");

        PropertyConfiguration propertyConfiguration = getLocallyDefinedProperty(
                destinationPlugin, p.property(), p.environment(), p.context());

        // Creates the property when none is defined locally and overwrites an existing simple one;
        // a local list, map or plugin property with the same name is not replaced.
        if (propertyConfiguration == null || propertyConfiguration instanceof SimplePropertyConfiguration) {
            // For a new property the variable lookup yields Optional.empty(); for an existing one
            // its variable is carried over to the replacement.
            var newProperty = new SimplePropertyConfiguration(p.property(), value.orElse(null),
                Optional.ofNullable(propertyConfiguration)
                    .flatMap(PropertyConfiguration::getVariable));
            destinationPlugin.setProperty(newProperty, p.environment(), p.context());
        } else {
            throw new UnskippableConfigManipulationException(
                String.format("Cannot set simple property. Property '%s' is not of type simple property "
                        + "in plugin '%s' (context: %s, environment: %s).",
                    p.property(), p.pluginId(), p.context(), p.environment()));
        }
        return configDictionary;
    }

    /**
     * Removes the given property from the plugin's specified environment and context.
     * If the same property exists in other environments or contexts, these remain unchanged.
     *
     * @return The updated dictionary.
     */
    public PluginConfigurationDictionary removeProperty(PropertyInfo p) {
        LOG.info(String.format("Removing property '%s' of plugin '%s' (context: %s, environment: %s). Config source: %s.",
            p.property(), p.pluginId(), p.context(), p.environment(), configSource));

        MutablePluginConfiguration destinationPlugin = getByIdentifierOrThrowSkippableException(
            configDictionary, p.pluginId(), "Cannot remove property.");
        // Removal needs a property defined locally for this environment and context; a missing one
        // is skippable, so failOnError false can ignore it.
        PropertyConfiguration propertyConfiguration = getLocallyDefinedProperty(
            destinationPlugin, p.property(), p.environment(), p.context());
        if (propertyConfiguration == null) {
            throw new SkippableConfigManipulationException(String.format(
                "Cannot remove property. Property '%s' not found in plugin '%s' (context: %s, environment: %s).",
                p.property(), p.pluginId(), p.context(), p.environment()));
        }
        // After the local check above, a false return is not expected; the IllegalStateException
        // is not caught by applyModification and ends the whole modification run.
        boolean removed = destinationPlugin.removeProperty(p.property(), p.environment(), p.context());
        if (!removed) {
            throw new IllegalStateException("Unexpected failure to remove property.");
        }
        return configDictionary;
    }

    /**
     * As with plugin lists, the position is resolved when the action is built, but simple lists
     * accept only an index or the end.
     */
    private Runnable insertIntoSimpleList(ConfigInsertSimpleListElementModificationItem modificationItem) {
        return switch (modificationItem.position()) {
            case ConfigInsertionPosition.ConfigAtIndex index -> () -> insertSimpleListElementAtIndex(PropertyInfo.toPropertyInfo(modificationItem), modificationItem.value(), index.index());
            case ConfigInsertionPosition.ConfigAtEnd ignored -> () -> appendSimpleListElement(PropertyInfo.toPropertyInfo(modificationItem), modificationItem.value());
            // Before and after positions land here; the IllegalStateException escapes
            // applyModification and stops the remaining modifications.
            default -> throw new IllegalStateException("Unexpected insertion position: " + modificationItem.position().getClass().getSimpleName());
        };
    }

    /**
     * Inserts the given {@code value} to the end of a simple property list of the given plugin.
     * The plugin needs to exist; if the property is not defined locally in the targeted environment
     * and context, it is created.
     *
     * @return The updated configuration dictionary.
     */
    public PluginConfigurationDictionary appendSimpleListElement(PropertyInfo p, String value) {
        LOG.info(String.format("Inserting simple list element '%s' to the end of list property '%s' of plugin '%s' "
                        + "(context: %s, environment: %s). Config source: %s.",
                value, p.property(), p.pluginId(), p.context(), p.environment(), configSource));

        // The size of the list gives the end position; for an empty or new list the value becomes
        // the only element.
        ToIntFunction<List<String>> indexFinder = List::size;
        return insertIntoSimpleList(p, value, indexFinder);
    }

    /**
     * Inserts the given string {@code value} at {@code index} within a simple property list of
     * the given plugin.
     * The plugin needs to exist; if the property is not defined locally in the targeted environment
     * and context, it is created.
     * The insertion of the value shifts the index of all subsequent elements in the list.
     *
     * @return The updated configuration dictionary.
     */
    public PluginConfigurationDictionary insertSimpleListElementAtIndex(PropertyInfo p, String value, int index) {
        LOG.info(String.format("Inserting simple list element '%s' to list property '%s' of plugin '%s' at index %d "
                + "(context: %s, environment: %s). Config source: %s.",
                value, p.property(), p.pluginId(), index, p.context(), p.environment(), configSource));

        // Bounds are checked against the current list inside insertIntoSimpleList, with the same
        // inclusive upper bound as for plugin lists.
        ToIntFunction<List<String>> indexFinder = simpleList -> indexWithinBoundsForInsertion(p, simpleList, index);
        return insertIntoSimpleList(p, value, indexFinder);
    }

    /**
     * The index may equal the size, which appends. Example: for ["a"], 0 and 1 are accepted, while
     * 2 and -1 fail as unskippable.
     */
    private static int indexWithinBoundsForInsertion(PropertyInfo p, List<String> simpleList, int index) {
        if (index < 0 || index > simpleList.size()) {
            throw new UnskippableConfigManipulationException(
                String.format("Cannot insert simple list element. Index %d is out of bounds for property "
                        + "'%s' in plugin '%s' (context: %s, environment: %s).",
                    index, p.property(), p.pluginId(), p.context(), p.environment()));
        }
        return index;
    }

    /**
     * Works like insertIntoPluginList for string lists, but without a duplicate check, so the same
     * value can be inserted more than once.
     */
    private PluginConfigurationDictionary insertIntoSimpleList(PropertyInfo p, String value, ToIntFunction<List<String>> indexFinder) {

        MutablePluginConfiguration destinationPlugin = getByIdentifierOrThrowSkippableException(
                configDictionary, p.pluginId(), "Cannot insert simple list element.");

        PropertyConfiguration propertyConfiguration = getLocallyDefinedProperty(
                destinationPlugin, p.property(), p.environment(), p.context());

        // A missing local property starts as an empty simple list, so only index 0 or the end is
        // valid for it.
        if (propertyConfiguration == null) {
            propertyConfiguration = new SimpleListPropertyConfiguration(p.property(), new String[0]);
        }

        if (propertyConfiguration instanceof SimpleListPropertyConfiguration simpleListPropertyConfiguration) {
            Optional<List<String>> existingList = Optional.ofNullable(simpleListPropertyConfiguration.getValue());

            // Edits a copy, so the old list value stays untouched; a null value is treated as an
            // empty list.
            var newList = existingList.map(ArrayList::new).orElseGet(ArrayList::new);
            int index = indexFinder.applyAsInt(newList);
            newList.add(index, value);

            // The variable of the existing property is carried over to the new one, as for the
            // other list edits.
            destinationPlugin.setProperty(
                new SimpleListPropertyConfiguration(p.property(), newList,
                    simpleListPropertyConfiguration.getVariable()), p.environment(), p.context());
            return configDictionary;
        } else {
            throw new UnskippableConfigManipulationException(String.format(
                "Cannot insert simple list element. Property '%s' is not of type simple list property "
                        + "in plugin '%s' (context: %s, environment: %s).",
                p.property(), p.pluginId(), p.context(), p.environment()));
        }
    }

    /**
     * Chooses between removal by index and removal by value when the action is built.
     */
    private Runnable removeListElement(ConfigRemoveListElementModificationItem modificationItem) {
        return switch (modificationItem.deletionTarget()) {
            case ConfigDeletionTarget.ConfigByIndex byIndex -> () ->
                    removeListElementAtIndex(PropertyInfo.toPropertyInfo(modificationItem), byIndex.index());
            case ConfigDeletionTarget.ConfigByValue byValue -> () ->
                    removeListElementByValueOrUuid(PropertyInfo.toPropertyInfo(modificationItem), byValue.value());
        };
    }

    /**
     * Removes a list element at a given index for a simple list property or a plugin list property.
     * The plugin needs to exist and the {@code property} needs to be defined locally in the targeted
     * environment and context.
     *
     * @return The updated configuration dictionary.
     */
    public PluginConfigurationDictionary removeListElementAtIndex(PropertyInfo p, int index) {

        // Logging for this path happens in the helper picked below, once the property's list kind
        // is known.
        MutablePluginConfiguration destinationPlugin = getByIdentifierOrThrowSkippableException(
            configDictionary, p.pluginId(), "Cannot remove list element.");

        PropertyConfiguration propertyConfiguration = getLocallyDefinedProperty(
            destinationPlugin, p.property(), p.environment(), p.context());

        // Unlike insertion, removal never creates the property; a property not defined locally is
        // skippable.
        if (propertyConfiguration == null) {
            throw new SkippableConfigManipulationException("Cannot remove list element. Property '%s' does not exist in plugin '%s' (context: %s, environment: %s)"
                .formatted(p.property(), p.pluginId(), p.context(), p.environment()));
        }

        // The list kind of the existing property decides which helper runs; the index is then
        // checked against that list.
        return switch(propertyConfiguration) {
            case SimpleListPropertyConfiguration simpleList ->
                removeSimpleListElementAtIndex(p, destinationPlugin, simpleList, index);
            case PluginListPropertyConfiguration pluginList ->
                removePluginListElementAtIndex(p, destinationPlugin, pluginList, index);
            default -> throw new UnskippableConfigManipulationException("Cannot remove list element. Property '%s' is not of type list in plugin '%s' (context: %s, environment: %s)"
                .formatted(p.property(), p.pluginId(), p.context(), p.environment()));
        };
    }

    /**
     * Removes a list element with a given value or plugin ID for a simple list property or
     * a plugin list property.
     * The plugin needs to exist and the {@code property} needs to be defined locally in the targeted
     * environment and context.
     *
     * @return The updated configuration dictionary.
     */
    public PluginConfigurationDictionary removeListElementByValueOrUuid(PropertyInfo p, String valueOrUuid) {

        MutablePluginConfiguration destinationPlugin = getByIdentifierOrThrowSkippableException(
            configDictionary, p.pluginId(), "Cannot remove list element.");

        PropertyConfiguration propertyConfiguration = getLocallyDefinedProperty(
            destinationPlugin, p.property(), p.environment(), p.context());

        if (propertyConfiguration == null) {
            throw new SkippableConfigManipulationException("Cannot remove list element. Property '%s' does not exist in plugin '%s' (context: %s, environment: %s)"
                .formatted(p.property(), p.pluginId(), p.context(), p.environment()));
        }

        // The same string is a value for a simple list and a plugin UUID for a plugin list.
        return switch(propertyConfiguration) {
            case SimpleListPropertyConfiguration simpleList ->
                removeSimpleListElementWithValue(p, destinationPlugin, simpleList, valueOrUuid);
            case PluginListPropertyConfiguration pluginList ->
                removePluginListElementWithUuid(p, destinationPlugin, pluginList, valueOrUuid);
            default -> throw new UnskippableConfigManipulationException("Cannot remove list element. Property '%s' is not of type list in plugin '%s' (context: %s, environment: %s)"
                .formatted(p.property(), p.pluginId(), p.context(), p.environment()));
        };
    }

    /**
     * Removes one element by position from a simple list; the bounds check runs on a copy inside
     * deleteFromSimpleList.
     */
    private PluginConfigurationDictionary removeSimpleListElementAtIndex(
            PropertyInfo p, MutablePluginConfiguration destinationPlugin, SimpleListPropertyConfiguration simpleListProperty, int index) {
        LOG.info(String.format("Removing simple list element at index %s of list property '%s' of plugin '%s' at index %d "
                + "(context: %s, environment: %s). Config source: %s.",
            index, p.property(), p.pluginId(), index, p.context(), p.environment(), configSource));
        ToIntFunction<List<String>> indexFinder = simpleList -> indexWithinBoundsForDeletion(p, simpleList, index);
        return deleteFromSimpleList(simpleListProperty, destinationPlugin, indexFinder, p);
    }

    private PluginConfigurationDictionary removePluginListElementAtIndex(
        PropertyInfo p, MutablePluginConfiguration destinationPlugin, PluginListPropertyConfiguration pluginListProperty, int index) {
        LOG.info(String.format("Removing plugin list element at index %s of list property '%s' of plugin '%s' at index %d "
                + "(context: %s, environment: %s). Config source: %s.",
            index, p.property(), p.pluginId(), index, p.context(), p.environment(), configSource));
        // The same bounds rules apply to plugin lists as to simple lists.
        ToIntFunction<List<PluginConfiguration>> indexFinder = pluginList -> indexWithinBoundsForDeletion(p, pluginList, index);
        return deleteFromPluginList(pluginListProperty, destinationPlugin, indexFinder, p);
    }

    private PluginConfigurationDictionary removeSimpleListElementWithValue(
            PropertyInfo p, MutablePluginConfiguration destinationPlugin, SimpleListPropertyConfiguration simpleListProperty, String value) {
        LOG.info(String.format("Removing simple list element with value '%s' of list property '%s' of plugin '%s' "
                + "(context: %s, environment: %s). Config source: %s.",
            value, p.property(), p.pluginId(), p.context(), p.environment(), configSource));
        // Only the first equal value is removed. Example: ["a", "b", "a"] without "a" gives ["b",
        // "a"].
        ToIntFunction<List<String>> indexFinder = simpleList -> indexOfValue(p, simpleList, value);
        return deleteFromSimpleList(simpleListProperty, destinationPlugin, indexFinder, p);
    }

    private PluginConfigurationDictionary removePluginListElementWithUuid(
            PropertyInfo p, MutablePluginConfiguration destinationPlugin, PluginListPropertyConfiguration pluginListProperty, String uuid) {
        LOG.info(String.format("Removing plugin list element with ID '%s' of list property '%s' of plugin '%s' "
                + "(context: %s, environment: %s). Config source: %s.",
            uuid, p.property(), p.pluginId(), p.context(), p.environment(), configSource));
        // Matches the first plugin whose UUID equals the given string.
        ToIntFunction<List<PluginConfiguration>> indexFinder = pluginList -> indexOfPlugin(p, pluginList, uuid);
        return deleteFromPluginList(pluginListProperty, destinationPlugin, indexFinder, p);
    }

    /**
     * Shared by both simple-list removals: copies the current value, lets indexFinder pick and
     * check the position in the copy, removes that element and stores the copy with the old
     * variable.
     */
    private PluginConfigurationDictionary deleteFromSimpleList(
            SimpleListPropertyConfiguration simpleListProperty, MutablePluginConfiguration destinationPlugin, ToIntFunction<List<String>> indexFinder, PropertyInfo p) {
        Optional<List<String>> existingList = Optional.ofNullable(simpleListProperty.getValue());

        List<String> newList = existingList.map(ArrayList::new).orElseGet(ArrayList::new);
        int index = indexFinder.applyAsInt(newList);
        // index is an int, so this calls remove(int) and drops by position, not remove(Object) by
        // value.
        newList.remove(index);

        destinationPlugin.setProperty(
                new SimpleListPropertyConfiguration(p.property(), newList, simpleListProperty.getVariable()),
                p.environment(), p.context());
        return configDictionary;
    }

    /**
     * Same steps as deleteFromSimpleList for plugin lists; the new property takes the existing
     * property's name.
     */
    private PluginConfigurationDictionary deleteFromPluginList(
            PluginListPropertyConfiguration pluginListProperty, MutablePluginConfiguration destinationPlugin, ToIntFunction<List<PluginConfiguration>> indexFinder, PropertyInfo p) {
        Optional<List<PluginConfiguration>> existingList = Optional.ofNullable(pluginListProperty.getValue());

        List<PluginConfiguration> newList = existingList.map(ArrayList::new).orElseGet(ArrayList::new);
        int index = indexFinder.applyAsInt(newList);
        newList.remove(index);

        destinationPlugin.setProperty(
                new PluginListPropertyConfiguration(pluginListProperty.getName(), newList, pluginListProperty.getVariable()),
                p.environment(), p.context());
        return configDictionary;
    }

    /**
     * Two failures are told apart: an empty list is skippable, while a non-empty list with a bad
     * index is unskippable. Example: for ["x", "y"], index 1 is accepted, index 2 fails as
     * unskippable, and any index on [] fails as skippable.
     */
    private int indexWithinBoundsForDeletion(PropertyInfo p, List<?> list, int index) {
        int listSize = list.size();
        if (listSize == 0) {
            throw new SkippableConfigManipulationException(String.format(
                "Cannot remove list element. List property '%s' in plugin '%s' is empty (context: %s, environment: %s).",
                p.property(), p.pluginId(), p.context(), p.environment()));
        }
        if (index < 0 || index >= listSize) {
            throw new UnskippableConfigManipulationException(
                String.format("Cannot delete list element. Index %d is out of bounds for property '%s' "
                        + "in plugin '%s' (context: %s, environment: %s).",
                    index, p.property(), p.pluginId(), p.context(), p.environment()));
        }
        return index;
    }

    /**
     * Null UUIDs never match, and a missing plugin is skippable; the position is taken with
     * indexOf on the matched element.
     */
    private static int indexOfPlugin(PropertyInfo p, List<PluginConfiguration> pluginList, String otherPluginId) {
        Optional<PluginConfiguration> otherPlugin = pluginList.stream()
                .filter(plugin -> plugin.getUuid() != null && plugin.getUuid().equals(otherPluginId))
                .findFirst();
        if (otherPlugin.isEmpty()) {
            throw new SkippableConfigManipulationException(String.format(
                "Cannot delete plugin list element. Referenced plugin '%s' not found in list property '%s' of plugin '%s' "
                    + "(context: %s, environment: %s).",
                otherPluginId, p.property(), p.pluginId(), p.context(), p.environment()));
        }
        return pluginList.indexOf(otherPlugin.get());
    }

    private static int indexOfValue(PropertyInfo p, List<String> simpleList, String value) {
        // indexOf compares with equals and returns the first match, or -1, which becomes a
        // skippable problem.
        int index = simpleList.indexOf(value);
        if (index == -1) {
            throw new SkippableConfigManipulationException(String.format(
                "Cannot delete simple list element. Value '%s' not found in list property '%s' of plugin '%s' "
                    + "(context: %s, environment: %s).",
                value, p.property(), p.pluginId(), p.context(), p.environment()));
        }
        return index;
    }

    /**
     * Every missing-plugin lookup goes through here, so each such case is skippable. The
     * configDictionary parameter hides the field; callers pass the field. Example message: "Cannot
     * remove property. Plugin with id 'x' does not exist."
     */
    private MutablePluginConfiguration getByIdentifierOrThrowSkippableException(
        PluginConfigurationDictionary configDictionary, String pluginId, String errorPrefix) {
        MutablePluginConfiguration plugin = configDictionary.getByUuid(pluginId);
        if (plugin == null) {
            throw new SkippableConfigManipulationException(
                "%s Plugin with id '%s' does not exist."
                    .formatted(errorPrefix, pluginId));
        }
        return plugin;
    }

    /**
     * Returns null unless the property is defined locally for exactly this environment and
     * context, even if getPropertyConfiguration could supply a value; callers read null as "create
     * a new local property" or as "nothing to remove".
     */
    private static PropertyConfiguration getLocallyDefinedProperty(PluginConfiguration plugin, String property, ConfigurationEnvironment environment, ConfigurationContext context) {
        return plugin.isPropertyDefinedLocallyInEnvironmentAndContext(property, environment, context)
            ? plugin.getPropertyConfiguration(property, environment, context)
            : null;
    }
}
