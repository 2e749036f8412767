/*
 * Provides an abstract Vaadin tree that shows plugin configurations from a configuration
 * dictionary and keeps its selection in step with the Config Editor application's current
 * configuration. Subclasses fill the tree in updateTreeImpl, and updateTree wraps that call: it
 * clears all items, saves and restores expansion by item identifier, locks leaf items and sorts,
 * and it defers the rebuild while the tree is hidden. PluginSelection turns tree selection changes
 * into application calls and application selections into tree selections, switching the
 * application's tree-event flag off around its own changes so neither side re-triggers the other.
 * TreeItems offers lookups over the items, context-menu actions open create and delete dialogs or
 * expand and collapse subtrees, and the validation helpers group validation exceptions per
 * configuration instance.
 */
package com.taldezo.iam.plugin.configeditor.ui.plugintrees;

import com.taldezo.iam.configeditor.shared.domain.IamModuleConfigRoot;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.configeditor.command.CreateNewChildPluginConfigurationCommand;
import com.taldezo.iam.plugin.configeditor.data.ConfigContainer;
import com.taldezo.iam.plugin.configeditor.data.tree.EmptyConfigurationTreeItem;
import com.taldezo.iam.plugin.configeditor.data.tree.LabelTreeItem;
import com.taldezo.iam.plugin.configeditor.data.tree.PluginConfigurationTreeItem;
import com.taldezo.iam.plugin.configeditor.data.tree.PropertyTreeItem;
import com.taldezo.iam.plugin.configeditor.data.tree.TreeItem;
import com.taldezo.iam.plugin.configeditor.ui.components.PluginConfigurationTreeItemDescriptionGenerator;
import com.taldezo.iam.plugin.configeditor.ui.dialog.DeletePluginConfigurationDialog;
import com.taldezo.iam.plugin.configeditor.ui.dialog.NewPluginDialog;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.infrastructure.service.validation.ConfigTreeValidationService;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationDictionary;
import com.taldezo.iam.plugin.framework.misc.config.ValidationEnvironment;
import com.taldezo.iam.sensitivevalues.application.service.SensitiveValuesProvider;
import com.google.common.annotations.VisibleForTesting;
import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.server.Resource;
import com.vaadin.shared.MouseEventDetails;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;
import com.vaadin.v7.data.Container;
import com.vaadin.v7.data.util.HierarchicalContainer;
import com.vaadin.v7.event.ItemClickEvent;
import com.vaadin.v7.ui.Tree;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Subclasses supply updateTreeImpl and addPluginConfigurationItem; the tree registers itself as
 * its own Action.Handler, so getActions and handleAction drive both the context menu and the Enter
 * shortcut.
 */
@SuppressWarnings({ "java:S5311", "NullAway" })
public abstract class ConfigurationTree extends Tree implements Action.Handler {
    // Container property id that holds each item's icon Resource; the constructor registers it as
    // the tree's icon property.
    protected static final String ICON_ITEM_ID = "icon";

    private static final Action ACTION_DELETE = new Action("Delete This Configuration");
    private static final Action ACTION_CREATE_CHILD = new Action("Create New Child");
    private static final Action ACTION_RESET = new Action("Reset Tree");
    // Bound to Enter with no modifier keys and routed through handleAction like the menu entries,
    // so it toggles recursive expansion of the target item.
    private static final Action ACTION_EXPAND = new ShortcutAction("Expand/Collapse Recursively", ShortcutAction.KeyCode.ENTER, null);

    // The same shared array is returned for every plugin item, so every plugin item offers all
    // four actions.
    private static final Action[] PLUGIN_ACTIONS = { ACTION_RESET, ACTION_EXPAND, ACTION_CREATE_CHILD, ACTION_DELETE };

    private final Path rootDirectory;
    // Stays null until setConfiguration is called; getExternalDefinedSecretKeys and the validation
    // helpers dereference it, so configuration must be set before validation runs.
    private PluginConfigurationDictionary pluginConfigDict;
    // Set when updateTree is called while the tree is hidden; setVisible(true) then runs the
    // deferred rebuild.
    private boolean needsUpdate;
    private final String displayName;

    // Re-locks leaf items whenever the container's item set changes; the intersection cast makes
    // the lambda serializable along with the component.
    private final ItemSetChangeListener itemSetChangeListener = (ItemSetChangeListener & Serializable) event -> setTreeLeafsUnexpandable();
    // Created in a field initializer, so PluginSelection reads UI.getCurrent() while this tree is
    // being constructed; the tree must therefore be built where the current UI is the
    // ConfigEditorApplication.
    private final PluginSelection pluginSelection = new PluginSelection(this);
    private final TreeItems treeItems = new TreeItems(this);
    private final boolean canHaveMultipleInstancesOfOnePlugin;

    @SuppressFBWarnings(value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR")
    public ConfigurationTree(String displayName, Path rootDirectory, boolean canHaveMultipleInstancesOfOnePlugin) {

        this.displayName = displayName;
        this.rootDirectory = rootDirectory;
        // Placeholder item so the tree is not empty before any configuration has been set.
        this.addItem(new EmptyConfigurationTreeItem());
        // The listener must be attached here because the setContainerDataSource override can run
        // during superclass construction, before this field is initialized, and then skips
        // registration.
        getContainerDataSource().addItemSetChangeListener(itemSetChangeListener);
        setItemDescriptionGenerator(new PluginConfigurationTreeItemDescriptionGenerator());
        setSelectable(true);

        this.canHaveMultipleInstancesOfOnePlugin = canHaveMultipleInstancesOfOnePlugin;
        // Several tree items may stand for one configuration only in multi-instance trees, so only
        // those trees allow selecting several items at once.
        setMultiSelect(canHaveMultipleInstancesOfOnePlugin);

        setDragMode(TreeDragMode.NODE);
        setImmediate(true);
        // Adding the icon property with a null default gives every existing and future item an
        // empty icon slot that subclasses can fill.
        addContainerProperty(ICON_ITEM_ID, Resource.class, null);
        setItemIconPropertyId(ICON_ITEM_ID);

        addValueChangeListener(pluginSelection);
        // A left double-click toggles recursive expansion; other buttons and single clicks are
        // ignored here and fall through to normal selection.
        addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) event -> {
            if (event.getButton() == MouseEventDetails.MouseButton.LEFT && event.isDoubleClick()) {
                expandCollapseRecursively(event.getItemId());
            }
        });
        addActionHandler(this);
    }

    public boolean canHaveMultipleInstancesOfOnePlugin() {
        return canHaveMultipleInstancesOfOnePlugin;
    }

    /**
     * Returns the implementation of the selection logic for plugin configurations in the Config Editor application.
     */
    public PluginSelection pluginSelection() {
        return this.pluginSelection;
    }

    /**
     * For internal use and tests only.
     */
    TreeItems items() {
        return this.treeItems;
    }

    @Override
    public void setContainerDataSource(Container newDataSource) {
        // Moves the item-set listener from the old data source to the new one so only the active
        // container keeps notifying this tree.
        if (getContainerDataSource() != null) {
            getContainerDataSource().removeItemSetChangeListener(itemSetChangeListener);
        }
        super.setContainerDataSource(newDataSource);
        // This override can run before field initializers, while the listener field is still null;
        // the null check avoids registering a null listener then, and the constructor attaches it
        // later.
        if (itemSetChangeListener != null) {
            getContainerDataSource().addItemSetChangeListener(itemSetChangeListener);
        }
    }

    /**
     * Entry point to update the tree.
     */
    public final void updateTree() {
        /* @see #setVisible */
        if (!isVisible()) {
            // Hidden trees only record the request; the rebuild happens once when the tree becomes
            // visible again.
            needsUpdate = true;
            return;
        }

        needsUpdate = false;
        // Detaching the listener stops every item added during the rebuild from triggering a full
        // leaf scan; one scan runs explicitly after updateTreeImpl instead.
        getContainerDataSource().removeItemSetChangeListener(itemSetChangeListener);

        // Expansion is backed up before removeAllItems, because afterwards there are no items left
        // to ask about.
        ExpansionStates expansionStates = new ExpansionStates(this);
        expansionStates.backupItemExpansionStates();
        removeAllItems();
        updateTreeImpl();
        // Leaves are locked before expansion states are restored and sorting runs, so the tree
        // shows the final shape without expand arrows on leaf items.
        setTreeLeafsUnexpandable();
        setItemStyleGenerator(new CompositionItemStyleGenerator());
        expansionStates.restoreItemExpansionStates();
        sort();

        // Reattached only after the rebuild is complete, so later single-item changes keep leaves
        // locked again.
        getContainerDataSource().addItemSetChangeListener(itemSetChangeListener);
    }

    private static final class ExpansionStates {
        private final ConfigurationTree tree;

        private ExpansionStates(ConfigurationTree tree) {
            this.tree = tree;
        }

        /**
         * Holds identifiers rather than item objects because the rebuild creates new item
         * instances; an item whose identifier was expanded before comes back expanded.
         */
        private final Set<Object> expandedTreeItemIdentifiers = new HashSet<>();

        private void backupItemExpansionStates() {
            expandedTreeItemIdentifiers.clear();
            for (TreeItem<?> item : tree.items().all()) {
                if (tree.isExpanded(item)) {
                    expandedTreeItemIdentifiers.add(item.getTreeItemIdentifier());
                }
            }
        }

        private void restoreItemExpansionStates() {
            for (TreeItem<?> item : tree.items().all()) {
                if (expandedTreeItemIdentifiers.contains(item.getTreeItemIdentifier())) {
                    tree.expandItem(item);
                }
            }
        }
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Only a pending update is replayed; showing a tree with no pending request does not
        // rebuild it.
        if (visible && needsUpdate) {
            updateTree();
        }
    }

    // Must add items through the tree's own methods; updateTree has already removed all items
    // before calling it.
    protected abstract void updateTreeImpl();

    @Override
    public boolean setParent(Object itemId, Object newParentId) {
        // Leaf items have children disallowed by setTreeLeafsUnexpandable, and the container
        // refuses to attach children to such an item, so the new parent is unlocked first.
        if (newParentId != null) {
            setChildrenAllowed(newParentId, true);
        }
        return super.setParent(itemId, newParentId);
    }

    // The validations map is keyed by configuration instance as built by createValidationMap, so
    // implementations should look up exceptions with the same instance they display.
    protected abstract void addPluginConfigurationItem(TreeItem<?> parent, MutablePluginConfiguration plugin, String name, ConfigurationEnvironment envId, ConfigurationContext contextId,
                                                       Map<PluginConfiguration, List<ConfigurationException>> validations);

    public void setConfiguration(ConfigContainer configContainer) {
        setConfiguration(configContainer.getDictionary());
    }

    public void setConfiguration(PluginConfigurationDictionary aPluginConfigDict) {
        // Clears the displayed items but does not rebuild; callers have to call updateTree
        // afterwards to show the new dictionary.
        removeAllItems();
        this.pluginConfigDict = aPluginConfigDict;
    }

    private void expandParentsRecursively(Object item) {
        // Expands the given item and then each ancestor in turn; getParent returns null above the
        // top level, which ends the recursion.
        if (item == null) {
            return;
        }
        expandItem(item);
        expandParentsRecursively(getParent(item));
    }

    private void expandCollapseRecursively(Object itemId) {
        if (itemId != null) {
            // The target's own state decides the direction: an expanded item collapses its whole
            // subtree, a collapsed one expands it all.
            if (isExpanded(itemId)) {
                collapseItemsRecursively(itemId);
            } else {
                expandItemsRecursively(itemId);
            }
        }
    }

    private void resetTree() {
        // Collapses every item but leaves the selection unchanged.
        for (Object itemId : this.getItemIds()) {
            collapseItem(itemId);
        }
    }

    @Override
    public Action[] getActions(Object target, Object sender) {
        // Only plugin configuration items get a context menu; any other target gets an empty array
        // and therefore no menu.
        if (target instanceof PluginConfigurationTreeItem) {
            return getPluginActions();
        }
        return new Action[0];
    }

    private Action[] getPluginActions() {
        return PLUGIN_ACTIONS;
    }

    @Override
    public void handleAction(Action action, Object sender, Object target) {
        // Actions without a target item are ignored. The casts in the create and delete handlers
        // rely on getActions offering those actions only for PluginConfigurationTreeItem targets.
        if (target == null) {
            return;
        } else if (action.equals(ACTION_CREATE_CHILD)) {
            handleCreateChildPluginConfigurationAction(target);
        } else if (action.equals(ACTION_DELETE)) {
            handleDeleteAction(target);
        } else if (action.equals(ACTION_RESET)) {
            resetTree();
        } else if (action.equals(ACTION_EXPAND)) {
            expandCollapseRecursively(target);
        }
    }

    private void handleCreateChildPluginConfigurationAction(Object parent) {
        // The clicked item's configuration becomes the parent of the new one, and its plugin class
        // is passed on to the dialog.
        MutablePluginConfiguration pc = ((PluginConfigurationTreeItem) parent).getPluginConfiguration();
        try {
            NewPluginDialog dialog = new NewPluginDialog(null, pc, pc.getPluginClass());
            // The close listener reads the dialog's result, so the creation work happens only when
            // the user closes the window.
            UI.getCurrent().addWindow(dialog);
            dialog.addCloseListener(this.handleCreateChildPluginConfigurationDialogClose());
        } catch (InitializeException ignored) {
        }
    }

    private Window.CloseListener handleCreateChildPluginConfigurationDialogClose() {
        return (Window.CloseListener & Serializable) e -> {
            NewPluginDialog dialog = (NewPluginDialog) e.getSource();

            MutablePluginConfiguration newPc = dialog.getPluginConfiguration();
            // A null configuration means there is nothing to create, so the command, validation
            // and notification are all skipped.
            if (newPc != null) {
                new CreateNewChildPluginConfigurationCommand(getPluginConfigDict(), newPc).execute();
                // Validation is refreshed right after the command adds the child, so error markers
                // include the new configuration.
                getApplication().updateValidationState();

                // When the user asked to edit right away, the new configuration is selected and
                // the unconnected plugins tree is shown.
                if (dialog.isEditAfterCreatingPlugin()) {
                    getApplication().selectConfiguration(newPc);
                    getApplication().getPluginTreeUI().selectUnconnectedPluginsTree();
                }

                Notification.show("New Plugin configuration created.", Notification.Type.TRAY_NOTIFICATION);
            }
        };
    }

    private void handleDeleteAction(Object target) {
        MutablePluginConfiguration toBeDeleted = ((PluginConfigurationTreeItem) target).getPluginConfiguration();

        showDeletePluginConfigurationDialog(toBeDeleted);
    }

    private void showDeletePluginConfigurationDialog(MutablePluginConfiguration toBeDeleted) {
        DeletePluginConfigurationDialog dialog = new DeletePluginConfigurationDialog(toBeDeleted);

        // The listener captures toBeDeleted, so the configuration from the clicked item is
        // compared with the application's selection once the dialog closes.
        dialog.addCloseListener((Window.CloseListener & Serializable)e -> {
            DeletePluginConfigurationDialog dialog1 = (DeletePluginConfigurationDialog) e.getSource();
            // Nothing happens unless the dialog reports that it acted; then a deleted
            // configuration that was selected is deselected so the form no longer shows it.
            if (dialog1.didIt()) {
                if (toBeDeleted.equals(getApplication().getSelectedConfiguration())) {
                    getApplication().selectConfiguration(null);
                    Notification.show("Plugin configuration deleted.", Notification.Type.TRAY_NOTIFICATION);
                }

                getApplication().updateValidationState();
                getApplication().updateFormFields();
            }
        });
    }

    /**
     * Sets CSS color styles for tree items.
     */
    protected static class CompositionItemStyleGenerator implements ItemStyleGenerator {
        @Override
        public String getStyle(Tree source, Object itemId) {

            if (itemId instanceof PluginConfigurationTreeItem) {
                PluginConfigurationTreeItem pci = (PluginConfigurationTreeItem) itemId;
                // Module tree root configurations get the "root" style; other plugin items fall
                // through to the default.
                if (IamModuleConfigRoot.isModuleTreeRoot(pci.getPluginConfiguration())) {
                    return "root";
                }
            } else if (itemId instanceof LabelTreeItem) {
                LabelTreeItem lti = (LabelTreeItem) itemId;
                // Labels carrying a configuration context are styled as "context"; labels without
                // one get no extra style.
                if (lti.getConfigurationContext() != null) {
                    return "context";
                }
            }

            // Returning null adds no style name for this item.
            return null;
        }
    }

    public PluginConfigurationDictionary getPluginConfigDict() {
        return pluginConfigDict;
    }

    protected ConfigEditorApplication getApplication() {
        // The cast assumes the current UI is the ConfigEditorApplication; any other UI type causes
        // a ClassCastException.
        return (ConfigEditorApplication) UI.getCurrent();
    }

    @Override
    public String toString() {
        return this.displayName;
    }

    protected void setTreeLeafsUnexpandable() {
        // Any item without children, including the placeholder, has children disallowed so no
        // expand arrow is shown; setParent unlocks an item again once it gets a child.
        for (Object itemId : this.getItemIds()) {
            if (!this.hasChildren(itemId)) {
                setChildrenAllowed(itemId, false);
            }
        }
    }

    @Override
    public final HierarchicalContainer getContainerDataSource() {
        // The cast relies on the data source being a HierarchicalContainer, which the tree's
        // hierarchy methods already need.
        return (HierarchicalContainer) super.getContainerDataSource();
    }

    public void sort() {
        // Sorts through the container with no sort properties given, after the rebuild and after
        // expansion has been restored.
        getContainerDataSource().sort(null, null);
    }


    /**
     * The implementation of the selection logic for plugin configurations in the Config Editor application.
     */
    static final class PluginSelection implements ValueChangeListener {
        private final ConfigurationTree tree;
        private final ConfigEditorApplication application;

        @VisibleForTesting
        PluginSelection(ConfigurationTree tree) {
            this.tree = tree;
            // The application is captured once at construction; later selection calls go to this
            // instance, not to whatever UI is current then.
            application = (ConfigEditorApplication) UI.getCurrent();
        }

        public Optional<MutablePluginConfiguration> getSelectedPluginConfiguration() {
            // Empty both when nothing is selected and when several items are, because
            // findSelectedPluginItem only resolves a single selection.
            if (tree.items().findSelectedPluginItem().isEmpty()) {
                return Optional.empty();
            }

            return Optional.of(
                    tree.items().findSelectedPluginItem().get().getPluginConfiguration());
        }

        /**
         * Selects a Plugin configuration and the corresponding items in the tree. It handles the case where the same Plugin appears several times in the tree.
         *
         * @param plugin The Plugin configuration to be selected.
         * @param selectAllInstancesOfPlugin Select all (and only those) tree items containing the plugin configuration (unlike with
         *                                              {@link Tree#select(Object)}, which would just append to the existing selection).
         */
        public void selectPluginConfiguration(MutablePluginConfiguration plugin, boolean selectAllInstancesOfPlugin) {
            // A null plugin clears the selection instead of selecting something.
            if (plugin == null) {
                unselectPluginConfiguration();
                return;
            }

            // Already selected and either the tree holds one item per configuration or the caller
            // does not want all instances: nothing to do. In a multi-instance tree with selectAll
            // set, it goes on, since other instances may still be unselected.
            if (isPluginSelected(plugin) && (!tree.canHaveMultipleInstancesOfOnePlugin() || !selectAllInstancesOfPlugin)) {
                return;
            }

            // Turning tree events off makes valueChange ignore the select and unselect calls
            // below, so a programmatic selection does not loop back into
            // application.selectConfiguration.
            application.setHandleTreeEvents(false);
            if (tree.canHaveMultipleInstancesOfOnePlugin()) {
                if (selectAllInstancesOfPlugin) {
                    selectAllTreeItemsForPlugin(plugin);
                } else {
                    // Example: a property item under plugin item A is selected and plugin P sits
                    // under A; A's subtree is searched and the first P item found is selected. If
                    // nothing is selected or A's subtree holds no P, the selection is cleared.
                    boolean selectedClosestItem = selectClosestChildItem(plugin);
                    if (!selectedClosestItem) {
                        unselectPluginConfiguration();
                    }
                }
            } else {
                // Single-instance trees just select the first item holding this exact
                // configuration instance and expand its ancestors.
                selectPluginTreeItem(tree.items().findWithPlugin(plugin).orElse(null));
            }
            application.setHandleTreeEvents(true);
        }

        private boolean isPluginSelected(MutablePluginConfiguration plugin) {
            // Compares by equals through Optional, while tree lookups match configurations by
            // identity.
            return getSelectedPluginConfiguration().equals(Optional.of(plugin));
        }

        private boolean selectClosestChildItem(MutablePluginConfiguration plugin) {
            // The starting point is the selected item itself if it is a plugin item, or else its
            // nearest plugin ancestor.
            Optional<PluginConfigurationTreeItem> currentItem = tree.items().findSelectedPluginItem();
            if (currentItem.isEmpty()) {
                return false;
            }

            // Clearing happens only once a match is found, so a failed search leaves the caller to
            // decide about unselecting.
            Optional<PluginConfigurationTreeItem> matchingItem = tree.items().findWithPluginInSubtree(currentItem.get(), plugin);
            if (matchingItem.isPresent()) {
                unselectPluginConfiguration();
                selectPluginTreeItem(matchingItem.get());
                return true;
            }

            return false;
        }

        public void unselectPluginConfiguration() {
            if (tree.isMultiSelect()) {
                // In multi-select mode the tree value is a collection of item ids, so each one is
                // unselected; in single-select mode the one value is unselected directly.
                for (Object item : (Iterable<?>)tree.getValue()) {
                    tree.unselect(item);
                }
            } else {
                tree.unselect(tree.getValue());
            }
        }

        @Override
        public void valueChange(com.vaadin.v7.data.Property.ValueChangeEvent event) {
            // Events are dropped while the flag is off, which is the case during programmatic
            // selection and during this handler's own work.
            if (!application.isHandleTreeEvents()) {
                return;
            }
            // The flag is switched off before calling the application, so selections the
            // application makes in return are not handled here again.
            application.setHandleTreeEvents(false);

            expandSelectedItems();

            Optional<PropertyTreeItem> propertyTreeItem = propertyTreeItemSelected();
            if (propertyTreeItem.isPresent()) {
                // A selected property item resolves to its nearest plugin ancestor, and the
                // application selects that property's field in that configuration; a property
                // without a plugin ancestor does nothing.
                Optional<MutablePluginConfiguration> parent = tree.items().findParentPluginItem(propertyTreeItem.get()).map(PluginConfigurationTreeItem::getPluginConfiguration);
                parent.ifPresent(p -> application.selectConfigurationField(p, propertyTreeItem.get().getPropertyConfiguration()));
            } else if (tree.items().findSelectedPluginItem().isPresent()) {
                application.selectConfiguration(tree.items().findSelectedPluginItem().get().getPluginConfiguration());
            }

            application.setHandleTreeEvents(true);
        }

        private Optional<PropertyTreeItem> propertyTreeItemSelected() {
            // Uses findAny over the whole selection, so this branch can run even when several
            // items are selected, while the plugin branch needs exactly one.
            return tree.items().allSelected().stream()
                    .filter(PropertyTreeItem.class::isInstance)
                    .map(PropertyTreeItem.class::cast)
                    .findAny();
        }

        private void expandSelectedItems() {
            for (TreeItem<?> item : tree.items().allSelected()) {
                tree.expandItem(item);
            }
        }

        private void selectAllTreeItemsForPlugin(MutablePluginConfiguration plugin) {
            unselectPluginConfiguration();
            // The old selection is cleared first, so afterwards exactly the items holding this
            // instance are selected, each with its ancestors expanded.
            for (PluginConfigurationTreeItem item : tree.items().allWithPlugin(plugin)) {
                selectPluginTreeItem(item);
            }
        }

        private void selectPluginTreeItem(Object item) {
            // Expanding the ancestors makes the newly selected item visible.
            tree.select(item);
            tree.expandParentsRecursively(item);
        }
    }


    /**
     * Utility methods to handle sets and subsets of tree items.
     */
    static final class TreeItems {
        private final ConfigurationTree tree;

        @VisibleForTesting
        TreeItems(ConfigurationTree tree) {
            this.tree = tree;
        }

        Collection<TreeItem<?>> all() {
            // Unchecked cast: every item id in the container is assumed to be a TreeItem.
            return (Collection<TreeItem<?>>) tree.getItemIds();
        }

        Collection<PluginConfigurationTreeItem> allPluginItems() {
            return all().stream()
                    .filter(PluginConfigurationTreeItem.class::isInstance)
                    .map(PluginConfigurationTreeItem.class::cast)
                    .collect(Collectors.toList());
        }

        Collection<PluginConfigurationTreeItem> allWithPlugin(MutablePluginConfiguration plugin) {
            return allPluginItems().stream()
                    .filter(PluginItemPredicate.forPlugin(plugin))
                    .collect(Collectors.toList());
        }

        Optional<PluginConfigurationTreeItem> findWithPlugin(MutablePluginConfiguration plugin) {
            return allPluginItems().stream()
                    .filter(PluginItemPredicate.forPlugin(plugin))
                    .findFirst();
        }

        Collection<TreeItem<?>> allSelected() {
            Object selection = tree.getValue();
            if (selection instanceof Collection) {
                // The multi-select value is copied, so later changes to the selection do not
                // affect the returned list.
                return new ArrayList<>((Collection<TreeItem<?>>)selection);
            } else if (selection instanceof TreeItem) {
                return Arrays.asList((TreeItem<?>)selection);
            } else {
                return Collections.emptyList();
            }
        }

        /**
         * @return empty if zero or more than one item is selected
         */
        Optional<PluginConfigurationTreeItem> findSelectedPluginItem() {
            // Exactly one selected item is required; with two selected items the result is empty
            // even if both belong to the same plugin.
            Collection<TreeItem<?>> selectedItems = allSelected();
            if (selectedItems.size() == 1) {
                return findParentPluginItem(selectedItems.iterator().next());
            }

            return Optional.empty();
        }

        private Optional<PluginConfigurationTreeItem> findParentPluginItem(Object treeItem) {
            // Walks up through parents until a plugin item is found; a label or property with no
            // plugin ancestor reaches a null parent and gives empty.
            if (treeItem instanceof PluginConfigurationTreeItem) {
                return Optional.of((PluginConfigurationTreeItem)treeItem);
            } else if (treeItem == null) {
                return Optional.empty();
            }
            return findParentPluginItem(tree.getParent(treeItem));
        }

        private Optional<PluginConfigurationTreeItem> findWithPluginInSubtree(PluginConfigurationTreeItem rootItem, MutablePluginConfiguration plugin) {
            // Direct children are checked before any deeper search, so a shallow match wins over
            // one further down.
            Optional<TreeItem<?>> match = getTreeItemChildren(rootItem).stream()
                    .filter(PluginItemPredicate.forPlugin(plugin))
                    .findFirst();

            if (match.isPresent()) {
                return Optional.of((PluginConfigurationTreeItem) match.get());
            } else {
                return findWithPluginInSubtreeRecursively(rootItem, plugin);
            }
        }

        private Optional<PluginConfigurationTreeItem> findWithPluginInSubtreeRecursively(TreeItem<?> rootItem, MutablePluginConfiguration plugin) {
            // The root item itself is tested before its descendants, making this a depth-first
            // search that returns the first match in child order.
            if (PluginItemPredicate.forPlugin(plugin).test(rootItem)) {
                return Optional.of((PluginConfigurationTreeItem)rootItem);
            }

            for (TreeItem<?> childItem : getTreeItemChildren(rootItem)) {
                Optional<PluginConfigurationTreeItem> result = findWithPluginInSubtreeRecursively(childItem, plugin);
                if (result.isPresent()) {
                    return result;
                }
            }

            return Optional.empty();
        }

        private Collection<TreeItem<?>> getTreeItemChildren(TreeItem<?> treeItem) {
            // getChildren yields null for items without children, which is mapped to an empty
            // collection so callers can iterate without checks.
            return (Collection<TreeItem<?>>) Optional.ofNullable(tree.getChildren(treeItem)).orElse(Collections.emptyList());
        }
    }

    /**
     * Collects all external defined secret keys.
     * @return externals secret keys.
     */
    private List<String> getExternalDefinedSecretKeys() {
        // With no sensitive values provider in the dictionary, the result is an empty list of
        // keys.
        Optional<SensitiveValuesProvider> sensitiveValuesProvider = pluginConfigDict.getSensitiveValuesProvider();
        //noinspection SimplifyStreamApiCallChains
        return sensitiveValuesProvider.map(SensitiveValuesProvider::getAllDefinedKeys).orElse(new ArrayList<>());
    }

    /**
     * Collects all validation error/warnings in the deployment environment.
     * A root have to be set and connected to the selected {@link ConfigurationEnvironment}.
     * @param roots    the roots where the validation needs to start.
     * @return All {@link ConfigurationException} sortet per {@link PluginConfiguration}.
     */
    protected Map<PluginConfiguration, List<ConfigurationException>> collectGlobalValidationErrors(Set<MutablePluginConfiguration> roots) {
        // Casts each mutable root to its PluginConfiguration view and delegates to the list-based
        // overload.
        return collectGlobalValidationErrors(roots.stream().map(PluginConfiguration.class::cast).toList());
    }


    /**
     * Collects all validation error/warnings in the deployment environment.
     * A root have to be set and connected to the selected {@link ConfigurationEnvironment}.
     * @param roots    the roots where the validation needs to start.
     * @return All {@link ConfigurationException} sortet per {@link PluginConfiguration}.
     */
    protected Map<PluginConfiguration, List<ConfigurationException>> collectGlobalValidationErrors(List<PluginConfiguration> roots) {
        // The validation environment combines application state, the tree's root directory and the
        // externally defined secret keys.
        ValidationEnvironment validationEnvironment = ValidationEnvironment.builder()
                .environment(getApplication().getValidationEnvironment())
                .rootDir(rootDirectory)
                .externalSecretsKeys(getExternalDefinedSecretKeys())
                .instanceEnvironment(getApplication().getInstanceEnvironment())
                .build();

        // The selected configuration environment comes from the application at call time, so
        // results follow the environment chosen in the UI.
        ConfigTreeValidationService validationService = new ConfigTreeValidationService(roots, getApplication().getSelectedConfigurationEnvironment(), true);
        // The dictionary's configuration contexts are passed into validation, so a configuration
        // must have been set before this is called.
        return createValidationMap(validationService.validateTreeAndCollect(getPluginConfigDict().getConfigurationContexts(), validationEnvironment));
    }

    /**
     * Separate the {@link ConfigurationException} per {@link PluginConfiguration}.
     * @param exceptions The exceptions to split
     * @return The results of the separation.
     */
    protected Map<PluginConfiguration, List<ConfigurationException>> createValidationMap(Collection<ConfigurationException> exceptions) {
        // An IdentityHashMap compares keys by reference, so two equal but distinct configuration
        // instances keep separate entries.
        Map<PluginConfiguration, List<ConfigurationException>> validations = new IdentityHashMap<>();
        // Example: exceptions e1 and e2 for configuration A and e3 for B give A → [e1, e2] and B →
        // [e3], each list in encounter order.
        exceptions.forEach(e -> validations.computeIfAbsent(e.getPluginConfiguration(), v -> new ArrayList<>()).add(e));
        return validations;
    }

    /**
     * Matches plugin tree items that hold exactly the given plugin configuration instance.
     */
    private static final class PluginItemPredicate implements Predicate<TreeItem<?>> {
        private final MutablePluginConfiguration plugin;

        public static PluginItemPredicate forPlugin(MutablePluginConfiguration plugin) {
            return new PluginItemPredicate(plugin);
        }

        private PluginItemPredicate(MutablePluginConfiguration plugin) {
            this.plugin = plugin;
        }

        @Override
        public boolean test(TreeItem<?> item) {
            if (item instanceof PluginConfigurationTreeItem) {
                PluginConfigurationTreeItem pluginItem = (PluginConfigurationTreeItem) item;
                // Reference comparison: only the identical configuration instance matches, and
                // items of any other type never match.
                return pluginItem.getPluginConfiguration() == plugin;
            }
            return false;
        }
    }
}
