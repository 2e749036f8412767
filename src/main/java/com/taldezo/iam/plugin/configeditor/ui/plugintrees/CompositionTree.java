/*
 * Builds a Vaadin tree of plugin configurations that mirrors how plugins are composed from one
 * another. addPluginConfigurationItem adds a plugin node, and addTreeItem then links it to its
 * parent, sets its validation icon and descends into its properties. That descent goes context by
 * context; plugin-valued, list-valued and map-valued properties lead back into addTreeItem for
 * each child plugin. The ValidationStatusHandler field is shared by every node and supplies error
 * sets and icons, including the icons pushed up to ancestor plugin nodes. sort() is a no-op, so
 * the order of insertion is the order shown.
 */
package com.taldezo.iam.plugin.configeditor.ui.plugintrees;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.property.PluginConfigurationProperties;
import com.taldezo.iam.plugin.api.property.PropertyConfiguration;
import com.taldezo.iam.plugin.configeditor.data.tree.LabelTreeItem;
import com.taldezo.iam.plugin.configeditor.data.tree.PluginConfigurationTreeItem;
import com.taldezo.iam.plugin.configeditor.data.tree.PropertyTreeItem;
import com.taldezo.iam.plugin.configeditor.data.tree.TreeItem;
import com.taldezo.iam.plugin.configeditor.util.GuiResources;
import com.taldezo.iam.plugin.configeditor.util.VaadinHelper;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationPropertiesView;
import com.taldezo.iam.plugin.framework.misc.config.properties.PluginListPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.PluginMapPropertyConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.properties.PluginPropertyConfiguration;
import com.taldezo.iam.system.property.IamSystemProperties;
import com.vaadin.server.ThemeResource;
import com.vaadin.v7.data.Item;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Base class for composition trees.
 *
 */
abstract class CompositionTree extends ConfigurationTree {


    /**
     * Collects the local validation errors for a plugin and picks icons both for a plugin node and
     * for its ancestor plugin nodes; one instance serves the whole tree.
     */
    private final ValidationStatusHandler validationStatusHandler;

    /**
     * Constructor for CompositionTree
     *
     * @param displayName Display name of the root node
     */
    public CompositionTree(String displayName) {
        // Uses a fresh handler and the root directory given by the system properties.
        this(displayName, new ValidationStatusHandler(), IamSystemProperties.getRootDirectory());
    }

    /**
     * Lets a caller supply its own handler and root directory, for example a prepared handler.
     */
    protected CompositionTree(String displayName, ValidationStatusHandler validationStatusHandler, Path rootDirectory) {
        super(displayName, rootDirectory, true);
        this.validationStatusHandler = validationStatusHandler;
    }

    /**
     * Does nothing: composition trees keep the order in which their items were added.
     */
    @Override
    public void sort() {
    }

    /**
     * Adds the given plugin configuration to the tree as an item
     *
     * @param parentNode     the parent item. If it is null, this node will be treated as root node.
     * @param pc             the {@link MutablePluginConfiguration} that will be added to the tree.
     * @param caption        the caption of the item.
     * @param env            the {@link ConfigurationEnvironment} that the {@link MutablePluginConfiguration} instances exists in.
     * @param contextToCheck the {@link ConfigurationContext} of the item.
     * @param validations    map containing all plugin configurations with their corresponding exceptions.
     */
    @Override
    protected void addPluginConfigurationItem(final TreeItem<?> parentNode, final MutablePluginConfiguration pc, final String caption,
            final ConfigurationEnvironment env, final ConfigurationContext contextToCheck,
            final Map<PluginConfiguration, List<ConfigurationException>> validations) {

        // A null configuration adds no node at all.
        if (pc == null) {
            return;
        }

        final PluginConfigurationTreeItem currentNode = new PluginConfigurationTreeItem(pc, caption, false);
        addTreeItem(parentNode, pc, currentNode, env, validations);
    }

    private void addTreeItem(TreeItem<?> parentNode, MutablePluginConfiguration pc, PluginConfigurationTreeItem currentNode,
            ConfigurationEnvironment env, Map<PluginConfiguration, List<ConfigurationException>> validations) {
        // When addItem yields null, the early return skips parent linking, the icon and every
        // child, so the whole subtree of this plugin is left out.
        Item treeId = addItem(currentNode);
        if (treeId == null) {
            return; // item could not be added to the tree, so return.
        }
        // A null parent leaves the node at root level.
        if (parentNode != null) {
            setParent(currentNode, parentNode);
        }

        // This must follow setParent, because the icon propagation walks the getParent chain; run
        // earlier, it would find no ancestors to update.
        setValidationStatusIconForPluginNodes(pc, currentNode, env, validations);

        // Children are added only after this node is linked and has its icon. Each child's own
        // propagation then passes through this node on its way up to the root.
        addPluginConfigurationChildren(currentNode, pc, env, validations);
    }

    /*
     * Add all children of the current plugin configuration starting from the property container.
     */
    private void addPluginConfigurationChildren(PluginConfigurationTreeItem parentNode, MutablePluginConfiguration pc, ConfigurationEnvironment env,
            Map<PluginConfiguration, List<ConfigurationException>> validations) {
        // One extractor per plugin is reused for all of its contexts.
        OrderedTreeItemExtractor orderExtractor = new OrderedTreeItemExtractor(pc, env);

        // Properties including those inherited from the parent and the common environment
        PluginConfigurationProperties properties = new PluginConfigurationPropertiesView(pc, env).inheritFromParent()
                .inheritFromCommonEnvironment().getProperties();

        // The contexts include those inherited from the parent and from the common environment,
        // because the view above merged them in.
        for (ConfigurationContext currentContext : properties.getAllConfigurationContexts()) {

            TreeItem<?> currentNode;

            // Default-context properties hang directly under the plugin node; any other context
            // gets an intermediate label node.
            if (currentContext.isDefaultContext()) {
                // No new node needed for default context
                currentNode = parentNode;
            } else {
                // Add new node for current context:
                currentNode = new LabelTreeItem("Context: " + currentContext, parentNode, currentContext);
                // The label's caption is "Context: " followed by the context's string form, and it
                // gets the context icon.
                Item contextItem = addItem(currentNode);
                VaadinHelper.setPropertyValue(contextItem, "icon", GuiResources.ICON_CONTEXT);

                setParent(currentNode, parentNode);
            }

            // The extractor's order becomes the display order, since sort() never reorders.
            List<OrderedTreeItemExtractor.PropertyWithDisplayName> orderedProperties = orderExtractor
                    .extractOrderedPropertiesWithDisplayName(currentContext);

            // Each property with its display name is handed on; only plugin-typed properties
            // actually produce nodes.
            for (OrderedTreeItemExtractor.PropertyWithDisplayName property : orderedProperties) {
                addConfigurationToTree(env, currentContext, validations, currentNode, property.getDisplayName(),
                        property.getPropertyConfiguration());
            }

            // Remove empty context labels:
            if (currentNode instanceof LabelTreeItem && !hasChildren(currentNode)) {
                // A label with no children is removed, for example when every property in that
                // context holds no plugin.
                removeItem(currentNode);
            }
        }
    }

    /**
     * Only the three plugin property kinds add nodes; any other PropertyConfiguration is ignored
     * here.
     */
    private void addConfigurationToTree(ConfigurationEnvironment env, ConfigurationContext currentContext,
            Map<PluginConfiguration, List<ConfigurationException>> validations, TreeItem<?> currentNode, String propertyDisplayName,
            PropertyConfiguration propertyConf) {

        if (propertyConf instanceof PluginPropertyConfiguration) {
            // Assumes the property value is a MutablePluginConfiguration; a null value adds
            // nothing.
            MutablePluginConfiguration childPc = (MutablePluginConfiguration) ((PluginPropertyConfiguration) propertyConf).getValue();
            if (childPc != null) {
                PluginConfigurationTreeItem treeItem = new PluginConfigurationTreeItem(childPc, propertyDisplayName, false);
                addTreeItem(currentNode, childPc, treeItem, env, validations);
            }
        } else if (propertyConf instanceof PluginListPropertyConfiguration) {
            // A null list maps to null and gets no wrapper node, while an empty list still gets an
            // empty wrapper. Each element is cast to MutablePluginConfiguration.
            List<MutablePluginConfiguration> childList = Optional.ofNullable((((PluginListPropertyConfiguration) propertyConf).getValue()))
                    .map(list -> list.stream().map(MutablePluginConfiguration.class::cast).collect(Collectors.toList())).orElse(null);
            if (childList != null) {
                // Create a new wrapper node for the list
                PropertyTreeItem listTreeItem = new PropertyTreeItem(propertyConf, currentContext, propertyDisplayName, currentNode);
                addChildPluginsOfListToTheTree(env, validations, currentNode, childList, listTreeItem);
            }
        } else if (propertyConf instanceof PluginMapPropertyConfiguration) {
            // Unlike the list case, the map wrapper node is created even when the map is null; the
            // null check happens inside the called method.
            Map<String, PluginConfiguration> childMap = ((PluginMapPropertyConfiguration) propertyConf).getValue();

            // Create a new wrapper node for the map
            PropertyTreeItem mapTreeItem = new PropertyTreeItem(propertyConf, currentContext, propertyDisplayName, currentNode);
            addAllChildPluginsOfTheMapToTheTree(env, validations, currentNode, childMap, mapTreeItem);
        }
    }

    private void addAllChildPluginsOfTheMapToTheTree(ConfigurationEnvironment env,
            Map<PluginConfiguration, List<ConfigurationException>> validations, TreeItem<?> currentNodeItemId,
            Map<String, PluginConfiguration> childPcMap, TreeItem<?> mapTreeItem) {
        // The wrapper is added and linked before its children so that they can be parented to it.
        Item mapItem = addItem(mapTreeItem);
        VaadinHelper.setPropertyValue(mapItem, "icon", GuiResources.ICON_PLUGIN_LISTMAP);
        setParent(mapTreeItem, currentNodeItemId);
        if (childPcMap != null) {
            // Each map key becomes the caption of its child node, and null values are skipped.
            for (Map.Entry<String, PluginConfiguration> childEntry : childPcMap.entrySet()) {
                MutablePluginConfiguration childPc = (MutablePluginConfiguration) childEntry.getValue();
                if (childPc != null) {
                    PluginConfigurationTreeItem treeItem = new PluginConfigurationTreeItem(childPc, childEntry.getKey(), false);
                    addTreeItem(mapTreeItem, childPc, treeItem, env, validations);
                }
            }
        }
    }

    private void addChildPluginsOfListToTheTree(ConfigurationEnvironment env,
            Map<PluginConfiguration, List<ConfigurationException>> validations, TreeItem<?> currentNodeItemId,
            List<MutablePluginConfiguration> childPcList, PropertyTreeItem listTreeItem) {
        // Same pattern as for maps: the wrapper gets the list/map icon and is linked under the
        // current node first.
        Item listItem = addItem(listTreeItem);
        VaadinHelper.setPropertyValue(listItem, "icon", GuiResources.ICON_PLUGIN_LISTMAP);
        setParent(listTreeItem, currentNodeItemId);
        for (MutablePluginConfiguration childPc : childPcList) {
            if (childPc != null) {
                // List entries have no key, so the plugin's own display name serves as the
                // caption.
                PluginConfigurationTreeItem treeItem = new PluginConfigurationTreeItem(childPc, childPc.getPluginDisplayName(), false);
                addTreeItem(listTreeItem, childPc, treeItem, env, validations);
            }
        }
    }

    /*
     * Sets the validation status icon for a plugin node and on all its parents in the tree
     */
    private void setValidationStatusIconForPluginNodes(final MutablePluginConfiguration pc, final PluginConfigurationTreeItem currentNode,
            ConfigurationEnvironment env, Map<PluginConfiguration, List<ConfigurationException>> validations) {
        // Errors are stored only when the set is non-empty (see setErrors), so an empty result
        // never overwrites errors already on the item.
        setErrors(currentNode, validationStatusHandler.collectLocalValidationErrors(pc, env, validations, getApplication()));
        ThemeResource localValidationIcon = validationStatusHandler.getValidationStatusIconForPluginNode(currentNode);
        setIcon(currentNode, localValidationIcon);

        // set validation status on parents
        Object parentNode = getParent(currentNode);
        // Walks up to the root. Context labels and list/map wrapper nodes are passed over, and
        // each plugin ancestor gets an icon chosen from this node together with that ancestor.
        while (parentNode != null) {
            if (parentNode instanceof PluginConfigurationTreeItem) {
                ThemeResource parentValidationIcon = validationStatusHandler
                        .getParentValidationIcon(currentNode, (PluginConfigurationTreeItem) parentNode);
                setIcon(parentNode, parentValidationIcon);
            }
            parentNode = getParent(parentNode);
        }
    }

    private void setErrors(PluginConfigurationTreeItem treeItem, Set<ConfigurationException> localExceptions) {
        // An empty set leaves the item unchanged.
        if (!localExceptions.isEmpty()) {
            treeItem.setErrors(localExceptions);
        }
    }

    private void setIcon(Object treeItem, ThemeResource icon) {
        // A null icon keeps whatever icon the item already has.
        if (icon != null) {
            VaadinHelper.setPropertyValue(getItem(treeItem), "icon", icon);
        }
    }
}
