/*
 * Builds the list of plugin configurations a user may pick for a target configuration's plugin
 * link, and loads them into Vaadin ComboBoxes. The constructor takes the dictionary's assignable
 * configurations for the target plugin interface. It removes the target, its children recursively,
 * and every configuration whose subtree contains any of them. It then drops the module tree root,
 * sorts the rest case-insensitively by toString and records each one as a global or plain item.
 * The fill methods turn that item list into a fresh IndexedContainer; the default and
 * global-reference variants then insert a wrapped null-selection entry at the top, so they must
 * run the plain fill first.
 */
package com.taldezo.iam.plugin.configeditor.field;

import com.taldezo.iam.configeditor.shared.domain.IamModuleConfigRoot;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.configeditor.util.GuiResources;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.AllPropertiesWalkerScope;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationDictionary;
import com.taldezo.iam.plugin.framework.misc.config.SubtreeWalker;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginLoader;
import com.google.common.annotations.VisibleForTesting;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.util.IndexedContainer;
import com.vaadin.v7.ui.ComboBox;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class SelectablePluginConfigurations {

    /**
     * Sorted items built once by the constructor; it stays empty when the target is null, because
     * addItemsToContainer skips every item then.
     */
    private final List<PluginConfigurationItem> list = new ArrayList<>();
    /**
     * The set returned by the dictionary, after removeUnsuitableConfigurations has removed entries
     * from that same set in place; it is exposed only for tests.
     */
    private final Set<MutablePluginConfiguration> selectableConfigs;

    private static class PluginConfigurationItem {

        // attention this object is using a mutable PluginConfiguration
        private final MutablePluginConfiguration pluginConfiguration;
        /**
         * True when the target has a global reference and this configuration is global in the
         * environment; such items may be synthetic, while plain items never are.
         */
        private final boolean global;

        public PluginConfigurationItem(MutablePluginConfiguration pluginConfiguration, boolean global) {
            this.pluginConfiguration = pluginConfiguration;
            this.global = global;
        }

        public MutablePluginConfiguration getPluginConfiguration() {
            return pluginConfiguration;
        }

        public boolean isGlobal() {
            return global;
        }
    }

    /**
     * Constructs {@link SelectablePluginConfigurations} with given parameters.
     *
     * @param targetPC {@link MutablePluginConfiguration} of the plugin for which link is to be set.
     * @param targetPlugin {@link Class} target plugin framework interface
     * @param dict {@link PluginConfigurationDictionary}
     * @param configurationEnvironment {@link ConfigurationEnvironment}
     * @throws InitializeException thrown when checking whether a configuration is global fails
     */
    public SelectablePluginConfigurations(MutablePluginConfiguration targetPC, Class<?> targetPlugin, PluginConfigurationDictionary dict,
            ConfigurationEnvironment configurationEnvironment) throws InitializeException {
        selectableConfigs = dict.getAssignablePluginConfiguration(targetPlugin);
        // Removal works on the dictionary's set itself and happens before sorting, so excluded
        // configurations never reach the item list.
        removeUnsuitableConfigurations(targetPC, dict, selectableConfigs);

        addItemsToContainer(targetPC, createSortedItemsFromAssignablePlugins(selectableConfigs), configurationEnvironment);
    }

    /**
     * Fills {@link ComboBox} with plugin configurations and adds default item to the drop down menu.
     *
     * @param field The {@link ComboBox} to be filled.
     * @param defaultPluginClass Either class of base plugin or {@link Object} if no default exists.
     */
    public void fillComboBoxWithDefaultPlugin(ComboBox field, Class<?> defaultPluginClass) {
        fillComboBox(field);
        addDefaultValueAsNullSelectionItem(field, defaultPluginClass);
    }

    private void addDefaultValueAsNullSelectionItem(ComboBox field, Class<?> defaultClass) {
        // Object.class is the caller's marker for no default, and in that case the combo box gets
        // no null-selection entry at all.
        if (defaultClass != Object.class) {
            // For example, a default class whose display name is Foo yields the entry "Foo -
            // DEFAULT" at the top of the list.
            addNullSelection(field, PluginLoader.getDisplayName(defaultClass) + " - DEFAULT");
        }
    }

    /**
     * Fills {@link ComboBox} with plugin configurations and adds the reference to the global configuration to the drop down menu.
     *
     * @param field The {@link ComboBox} to be filled.
     */
    public void fillComboBoxWithGlobalPluginReference(ComboBox field) {
        fillComboBox(field);
        addGlobalPluginReferenceAsNullSelectionItem(field);
    }

    private void addGlobalPluginReferenceAsNullSelectionItem(ComboBox field) {
        // The list is sorted, so when several items are global, the one that sorts last by name is
        // the one used.
        MutablePluginConfiguration lastGlobalPC = null;
        for (PluginConfigurationItem item : list) {
            MutablePluginConfiguration pluginConfigurationInItem = item.getPluginConfiguration();
            if (item.isGlobal()) {
                lastGlobalPC = pluginConfigurationInItem;
            }
        }

        if (lastGlobalPC != null) {
            addNullSelection(field, lastGlobalPC);
            // The icon is registered under a new wrapper around the same configuration, not under
            // the wrapper instance that addNullSelection inserted.
            field.setItemIcon(new NullSelectionItemWrapper(lastGlobalPC), GuiResources.ICON_GLOBAL_REFERENCE);
        }
    }

    /**
     * Fills {@link ComboBox} with plugin configurations.
     *
     * @param field The {@link ComboBox} to be filled.
     */
    public void fillComboBox(ComboBox field) {
        // Global synthetic configurations are left out of the ordinary entries; they can appear
        // only as the wrapped null-selection item added by fillComboBoxWithGlobalPluginReference.
        Stream<MutablePluginConfiguration> confs = list.stream()
                .filter(Predicate.not(item -> item.isGlobal() && item.getPluginConfiguration().isSynthetic()))
                .map(PluginConfigurationItem::getPluginConfiguration);
        // Keeps an already set null-selection wrapper as the first id, so refilling does not lose
        // it; a null or unwrapped null-selection id is dropped by the isInstance filter.
        Stream<NullSelectionItemWrapper> nullSelectionItemId = Stream.of(field.getNullSelectionItemId()).filter(NullSelectionItemWrapper.class::isInstance).map(NullSelectionItemWrapper.class::cast);

        // Every call installs a new container, so items removed earlier by
        // removePluginsWithoutDisplayName come back after a refill.
        IndexedContainer container = new IndexedContainer(Stream.concat(nullSelectionItemId, confs).toList());

        field.setContainerDataSource(container);
    }

    public void removePluginsWithoutDisplayName(ComboBox field) {
        Container containerDataSource = field.getContainerDataSource();

        for(PluginConfigurationItem pluginConfigurationItem : list) {
            MutablePluginConfiguration pluginConfiguration = pluginConfigurationItem.getPluginConfiguration();

            // Only ids present in the current container are touched; the null-selection wrapper is
            // never in the list, so it always stays.
            if (containerDataSource.containsId(pluginConfiguration)) {
                if(!pluginConfiguration.hasPluginDisplayName()) {
                    containerDataSource.removeItem(pluginConfiguration);
                }
            }

        }
    }

    private void addNullSelection(ComboBox field, Object nullSelectionItemId) {
        NullSelectionItemWrapper nullItemWrapper = new NullSelectionItemWrapper(nullSelectionItemId);

        // The cast holds only after fillComboBox has installed its IndexedContainer, which is why
        // both public fill variants call fillComboBox first.
        IndexedContainer container = (IndexedContainer) field.getContainerDataSource();
        // Index 0 puts the default or global entry above all the sorted configurations.
        container.addItemAt(0, nullItemWrapper);
        field.setTextInputAllowed(false);
        field.setNullSelectionItemId(nullItemWrapper);
    }

    /**
     * checks if combo box values contain global reference.
     *
     * @return true if value contains global reference.
     */
    public boolean hasGlobalReference() {
        // Global items are only created when the target has a global reference, so this returns
        // false for a target without one or for a null target.
        return list.stream()
                .anyMatch(PluginConfigurationItem::isGlobal);
    }

    private void addItemsToContainer(MutablePluginConfiguration target, List<MutablePluginConfiguration> configItems, ConfigurationEnvironment env)
            throws InitializeException {
        for (MutablePluginConfiguration item : configItems) {
            // A null target adds nothing, which leaves the list empty.
            if (target != null) {
                addItem(target, item, env);
            }
        }
    }

    private void addItem(MutablePluginConfiguration target, MutablePluginConfiguration item, ConfigurationEnvironment env)
            throws InitializeException {
        if (isGlobalReference(target, item, env)) {
            list.add(new PluginConfigurationItem(item, true));
        } else if (!item.isSynthetic()) {
            list.add(new PluginConfigurationItem(item, false));
        }
    }

    private static boolean isGlobalReference(MutablePluginConfiguration target, MutablePluginConfiguration item, ConfigurationEnvironment env)
            throws InitializeException {
        return target.hasGlobalReference() && item.isGlobalConfiguration(env);
    }

    private void removeUnsuitableConfigurations(MutablePluginConfiguration target, PluginConfigurationDictionary dict, Set<MutablePluginConfiguration> pluginConfigs) {
        // The target cannot be linked to itself.
        pluginConfigs.remove(target);
        // Each child recursion repeats all three steps, so the whole descendant tree is removed,
        // along with every configuration that contains any of those descendants.
        removeChildPluginConfigurationsFromParentSelect(target, dict, pluginConfigs);
        removeCompositionalParentConfigurations(target, pluginConfigs);
    }

    /**
     * Recursively removes the children of the target from the selectable configurations.
     */
    private void removeChildPluginConfigurationsFromParentSelect(MutablePluginConfiguration target, PluginConfigurationDictionary dict, Set<MutablePluginConfiguration> pluginConfigs) {
        if (target != null) {
            Set<MutablePluginConfiguration> children = dict.getChildren(target);
            for (MutablePluginConfiguration pc : children) {
                removeUnsuitableConfigurations(pc, dict, pluginConfigs);
            }
        }
    }

    /**
     * Removes all configurations whose subtree contains the target.
     */
    private void removeCompositionalParentConfigurations(MutablePluginConfiguration target, Set<MutablePluginConfiguration> pluginConfigs) {
        if (target != null) {
            AllPropertiesWalkerScope propertiesScope = new AllPropertiesWalkerScope();
            // remove through the iterator while iterating
            Iterator<MutablePluginConfiguration> pluginConfigsIterator = pluginConfigs.iterator();
            while (pluginConfigsIterator.hasNext()) {
                MutablePluginConfiguration pluginConfig = pluginConfigsIterator.next();
                // One scope instance is shared by all walkers; matching below uses ==, so only the
                // target instance itself counts, not an equal but distinct configuration.
                SubtreeWalker treeWalker = new SubtreeWalker(pluginConfig, propertiesScope);
                // iterate through plugin confs sub tree
                while (treeWalker.hasNext()) {
                    if (treeWalker.next() == target) {
                        // Example: if configuration A holds B in a property and B holds the
                        // target, A's walk reaches the target and A is removed; the break skips
                        // the rest of A's subtree.
                        pluginConfigsIterator.remove();
                        break;
                    }
                }
            }
        }
    }

    private static List<MutablePluginConfiguration> createSortedItemsFromAssignablePlugins(Set<MutablePluginConfiguration> pluginConfs) {
        return pluginConfs.stream()
                .filter(pc -> !IamModuleConfigRoot.isModuleTreeRoot(pc)) // the module tree root is not selectable
                .sorted(new SelectablePluginSorter())
                .toList();
    }

    @VisibleForTesting
    Set<MutablePluginConfiguration> getSelectableConfigurations() {
        return selectableConfigs;
    }

    /**
     * Plugin sorter for drop down menu.
     */
    private static final class SelectablePluginSorter implements Comparator<MutablePluginConfiguration> {

        @Override
        public int compare(MutablePluginConfiguration o1, MutablePluginConfiguration o2) {
            // The same instance, including two nulls, compares as equal.
            if (o1 == o2) {
                return 0;
            }
            if (o1 == null || o2 == null) {
                return -1;
            }

            // Comparing toString case-insensitively means, for example, that "alpha" sorts before
            // "Beta", although 'B' comes before 'a' in plain String order.
            return String.CASE_INSENSITIVE_ORDER.compare(o1.toString(), o2.toString());
        }

    }

}
