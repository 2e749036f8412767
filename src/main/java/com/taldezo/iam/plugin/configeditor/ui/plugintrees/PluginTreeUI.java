package com.taldezo.iam.plugin.configeditor.ui.plugintrees;

import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.configeditor.data.ConfigContainer;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.vaadin.event.dd.acceptcriteria.ClientSideCriterion;
import com.vaadin.event.dd.acceptcriteria.SourceIs;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

/**
 * Component for the left side of the split panel.
 * Offers multiple tree structures and switching between them by a group of buttons located on the top.
 * Offers possibility of DnD from plugin list all trees.
 * {@link ConfigurationTree} is taking care of DnD operations inside the trees.
 *
 */
public class PluginTreeUI extends VerticalLayout {

    private static final String MODULES_TREE_DEFAULT_CAPTION = "Modules";
    private static final String UNCONNECTED_TREE_DEFAULT_CAPTION = "Unconnected Plugins";
    private static final String INHERITANCE_TREE_DEFAULT_CAPTION = "Inheritance Tree";

    private final ConfigurationTreeToolbar treeSelectToolbar;
    private final TreesLayout trees;

    @SuppressWarnings("squid:S2653")
    @SuppressFBWarnings(value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR")
    public PluginTreeUI() {
        setMargin(false);
        setHeightUndefined();

        // The trees must exist before the toolbar, which is built on them.
        this.trees = new TreesLayout();
        treeSelectToolbar = new ConfigurationTreeToolbar(trees);
        // TreesLayout hides every tree, so this makes the modules tree the one shown at start.
        treeSelectToolbar.selectTree(trees.modulesTree);

        final AbstractOrderedLayout treesLayout = trees.getLayout();

        addComponents(treeSelectToolbar.getLayout(), treesLayout);

        // Let the trees take up the remaining space
        setExpandRatio(treesLayout, 1.0F);
    }


    public void selectUnconnectedPluginsTree() {
        treeSelectToolbar.selectTree(trees.unconnectedPluginsTree);
    }

    public void selectModulesTree() {
        treeSelectToolbar.selectTree(trees.modulesTree);
    }

    public void setConfiguration(ConfigContainer configContainer) {
        trees.allTrees().forEach(tree -> tree.setConfiguration(configContainer));
        // The tree switch buttons are enabled once a configuration has been set.
        treeSelectToolbar.getLayout().setEnabled(true);
    }


    /**
     * Selects the given plugin configuration (if it exists) in the active tree.
     */
    public void selectPluginConfiguration(MutablePluginConfiguration configuration) {
        trees.selectPluginConfiguration(configuration);
    }

    /**
     * Unselects the previously selected plugin configuration, if any in the active tree.
     */
    public void unselectPluginConfiguration() {
        trees.unselectPluginConfiguration();
    }

    /**
     * Updates all trees in the tab
     */
    public void updateTrees() {
        // Updates hidden trees too, not only the visible one.
        trees.allTrees().forEach(ConfigurationTree::updateTree);
    }

    /**
     * @return Returns the java object that should be used in drag-drop operations for all trees
     */
    public ClientSideCriterion getDnDAcceptCriterion() {
        // Drops are accepted only when the drag source is one of these trees.
        return new SourceIs(trees.allTrees().toArray(ConfigurationTree.class));
    }

    private static final class TreesLayout implements TreeContainer {

        private final ConfigEditorApplication application;
        private final VerticalLayout layout = new VerticalLayout();

        private ConfigurationTree visibleTree;
        private final ModulesTree modulesTree;
        private final UnconnectedPluginsTree unconnectedPluginsTree;
        private final Optional<InheritanceTree> inheritanceTree;

        private TreesLayout() {
            // Must run where UI.getCurrent() is a ConfigEditorApplication; any other UI fails the
            // cast.
            application = (ConfigEditorApplication) UI.getCurrent();

            modulesTree = new ModulesTree(MODULES_TREE_DEFAULT_CAPTION);
            unconnectedPluginsTree = new UnconnectedPluginsTree(UNCONNECTED_TREE_DEFAULT_CAPTION);
            // Always present here; the Optional comes from TreeContainer, and allTrees filters a
            // missing one out.
            inheritanceTree = Optional.of(new InheritanceTree(INHERITANCE_TREE_DEFAULT_CAPTION));

            inheritanceTree.get().addStyleName("pluginTrees");
            modulesTree.addStyleName("pluginTrees");
            unconnectedPluginsTree.addStyleName("pluginTrees");

            layout.setSpacing(false);
            layout.setMargin(false);
            layout.setSizeFull();
            // All trees share one layout and start hidden; showTree makes exactly one visible.
            for (Component tree : allTrees()) {
                layout.addComponent(tree);
                tree.setSizeFull();
                tree.setVisible(false);
            }

        }

        public AbstractOrderedLayout getLayout() {
            return layout;
        }

        /**
         * Selects the given plugin configuration (if it exists) in the displayed tree.
         */
        public void selectPluginConfiguration(MutablePluginConfiguration configuration) {
            // Requires showTree to have run first; visibleTree is null until then.
            visibleTree.pluginSelection().selectPluginConfiguration(
                    configuration, application.isPluginTreeLinkedWithEditor());
        }

        /**
         * Unselects the previously selected plugin configuration, if any in the tree.
         */
        public void unselectPluginConfiguration() {
            visibleTree.pluginSelection().unselectPluginConfiguration();
        }

        public FluentIterable<ConfigurationTree> allTrees() {
            // Order is modules, unconnected, inheritance, which is also the order they are added
            // to the layout.
            return FluentIterable
                    .from(new ConfigurationTree[]{modulesTree, unconnectedPluginsTree, inheritanceTree.orElse(null)})
                    .filter(Predicates.notNull());
        }

        @Override
        public void showTree(ConfigurationTree tree) {
            // Hiding the previous tree first keeps exactly one tree visible.
            if (visibleTree != null) {
                visibleTree.setVisible(false);
            }
            tree.setVisible(true);
            // newly shown tree needs also to select the node
            visibleTree = tree;
            // The newly shown tree takes over the editor's current selection.
            selectPluginConfiguration(application.getSelectedConfiguration());
        }

        @Override
        public ModulesTree getModulesTree() {
            return modulesTree;
        }

        @Override
        public Optional<InheritanceTree> getInheritanceTree() {
            return inheritanceTree;
        }

        @Override
        public UnconnectedPluginsTree getUnconnectedPluginsTree() {
            return unconnectedPluginsTree;
        }
    }
}
