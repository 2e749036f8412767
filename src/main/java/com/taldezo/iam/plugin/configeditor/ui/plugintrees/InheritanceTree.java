/*
 * Fills the tree with each parent-hierarchy root from the plugin configuration dictionary and,
 * recursively under it, every child configuration the dictionary reports. Each node carries the
 * validation errors recorded for its own configuration and gets an error icon when there are any.
 * Items are ordered by a TreeItemSorter installed on the container at construction.
 */
package com.taldezo.iam.plugin.configeditor.ui.plugintrees;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.configeditor.data.tree.PluginConfigurationTreeItem;
import com.taldezo.iam.plugin.configeditor.data.tree.TreeItem;
import com.taldezo.iam.plugin.configeditor.util.GuiResources;
import com.taldezo.iam.plugin.configeditor.util.VaadinHelper;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.system.property.IamSystemProperties;
import com.google.common.annotations.VisibleForTesting;
import com.vaadin.v7.data.Item;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tree showing the plugin configurations along their parent hierarchy, starting at the hierarchy roots.
 */
public class InheritanceTree extends ConfigurationTree {
    private static final ELogger LOG = ELoggerFactory.getLogger(InheritanceTree.class);

    public InheritanceTree(String treeName) {
        // Uses the root directory from the system properties; the package-private constructor
        // takes it directly.
        this(treeName, IamSystemProperties.getRootDirectory());
    }

    @VisibleForTesting
    InheritanceTree(String treeName, Path rootDirectory) {
        super(treeName, rootDirectory, false);
        getContainerDataSource().setItemSorter(new TreeItemSorter());
    }

    @Override
    protected void addPluginConfigurationItem(TreeItem<?> parentItemId, MutablePluginConfiguration pc, String title,
            ConfigurationEnvironment configurationEnvironment, ConfigurationContext context,
            Map<PluginConfiguration, List<ConfigurationException>> validations) {
        // A null configuration adds no node, which ends that branch.
        if (pc == null) {
            return;
        }

        // Only top-level nodes, those with no parent item, are flagged to show the display name.
        boolean showDisplayName = parentItemId == null;

        PluginConfigurationTreeItem newItemId = new PluginConfigurationTreeItem(pc, title, showDisplayName);
        Item pcItem = addItem(newItemId);
        if (parentItemId != null) {
            setParent(newItemId, parentItemId);
        }

        // Get errors for current node
        Set<ConfigurationException> localExceptions = new HashSet<>(validations.getOrDefault(pc, Collections.emptyList()));

        // Set icon
        if (!localExceptions.isEmpty()) {
            VaadinHelper.setPropertyValue(pcItem, "icon", GuiResources.ICON_VALIDATION_ERROR);
        }

        // Errors are attached even when the set is empty, replacing any earlier value on the item.
        newItemId.setErrors(localExceptions);

        // Children are added under this node with their display name as title and a null context,
        // recursing once per level of the hierarchy.
        for (MutablePluginConfiguration pcChild : getPluginConfigDict().getChildren(pc)) {
            addPluginConfigurationItem(newItemId, pcChild, pcChild.getPluginDisplayName(), configurationEnvironment, null, validations);
        }
    }

    @Override
    protected void updateTreeImpl() {
        long time = System.currentTimeMillis();

        Set<MutablePluginConfiguration> roots = getPluginConfigDict().getParentHierarchyRoots();
        for (MutablePluginConfiguration pc : roots) {
            // Each root starts its own recursion with the selected environment, the default
            // context and a validation map built from the application's global errors.
            addPluginConfigurationItem(null, pc, pc.getPluginDisplayName(),
                getApplication().getSelectedConfigurationEnvironment(), ConfigurationContext.defaultContext(),
                createValidationMap(getApplication().getGlobalErrors()));
        }

        // size() counts every node added, roots and descendants.
        LOG.debug("Updated InheritanceTree with " + size() + " nodes in " + (System.currentTimeMillis() - time) + " ms.");
    }
}
