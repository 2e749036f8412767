/*
 * Builds the toolbar above the plugin trees: a combo box listing the modules tree, the
 * unconnected-plugins tree and, when present, the inheritance tree, plus four 16-pixel clickable
 * icons. Picking a tree in the combo box makes the tree container show it and swaps the icons in
 * the layout, so each tree gets its own set. Icon clicks open dialogs or flip settings, then push
 * the results through the application object taken from the current UI at construction. No tree is
 * selected and no icon is in the layout until the selection listener first runs.
 */
package com.taldezo.iam.plugin.configeditor.ui.plugintrees;

import com.taldezo.iam.configeditor.shared.domain.IamModuleConfigRoot;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.configeditor.command.CreateNewUnconnectedPluginConfigurationCommand;
import com.taldezo.iam.plugin.configeditor.ui.dialog.CleanUpUnconnectedPluginsDialog;
import com.taldezo.iam.plugin.configeditor.ui.dialog.NewPluginDialog;
import com.taldezo.iam.plugin.configeditor.util.GuiResources;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.vaadin.event.MouseEvents;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.ui.ComboBox;

import java.io.Serializable;
import java.util.Optional;

class ConfigurationTreeToolbar {

    /**
     * Taken from the current Vaadin UI when the field is initialised, so the toolbar must be
     * created while the config editor UI is current.
     */
    private final ConfigEditorApplication application = (ConfigEditorApplication) UI.getCurrent();
    private final TreeContainer treeContainer;

    private final HorizontalLayout layout;
    /**
     * Its items are the ConfigurationTree objects themselves, and its value decides which tree and
     * which icons are shown.
     */
    private ComboBox treeSelect;

    private Embedded newPluginIcon;
    /**
     * Filled by makeRootNodeIcon during construction; readers go through orElse(null) or
     * isPresent, and showIcons skips null entries.
     */
    private Optional<Embedded> rootNodeIcon;
    private Embedded cleanUpIcon;
    private Embedded linkWithEditorIcon;

    public ConfigurationTreeToolbar(TreeContainer treeContainer) {
        this.treeContainer = treeContainer;
        layout = new HorizontalLayout();
        // A disabled layout also disables every component placed in it, including the combo box
        // and the icons added later.
        layout.setEnabled(false);
        layout.addStyleName("treeselect");
        // The combo box is added first so it sits leftmost; the icons are only created here and
        // reach the layout when the selection listener calls showIcons.
        makeTreeSelect();
        makeIcons();
    }

    /**
     * Setting the value fires TreeSelectListener, which shows the tree and rearranges the icons.
     */
    public void selectTree(ConfigurationTree tree) {
        treeSelect.setValue(tree);
    }

    public AbstractOrderedLayout getLayout() {
        return layout;
    }

    private void makeTreeSelect() {
        treeSelect = new ComboBox();
        treeSelect.addItem(treeContainer.getModulesTree());
        treeSelect.addItem(treeContainer.getUnconnectedPluginsTree());
        // Without an inheritance tree the combo box holds only two entries.
        if (treeContainer.getInheritanceTree().isPresent()) {
            treeSelect.addItem(treeContainer.getInheritanceTree().get());
        }
        // The empty value is set before the listener is attached, so construction fires no change
        // event, and before null selection is forbidden.
        treeSelect.setValue(null);
        treeSelect.addValueChangeListener(new TreeSelectListener());
        // Together these settings force the user to pick one of the listed trees without typing or
        // adding entries, and send each change to the listener at once.
        treeSelect.setNullSelectionAllowed(false);
        treeSelect.setInvalidAllowed(false);
        treeSelect.setNewItemsAllowed(false);
        treeSelect.setImmediate(true);
        treeSelect.setBuffered(false);
        treeSelect.setTextInputAllowed(false);
        layout.addComponent(treeSelect);
    }

    private void makeIcons() {
        makeNewPluginIcon();
        makeRootNodeIcon();
        makeCleanUpIcon();
        makeLinkWithEditorIcon();
    }

    private void makeNewPluginIcon() {
        newPluginIcon = new Embedded(null, GuiResources.ICON_NEW);
        newPluginIcon.setId("newPluginIcon");
        newPluginIcon.setVisible(true);
        newPluginIcon.setHeight(16, Sizeable.Unit.PIXELS);
        newPluginIcon.setWidth(16, Sizeable.Unit.PIXELS);
        newPluginIcon.setDescription("Create a new plugin.");
        newPluginIcon.addStyleName("with-hand");

        // click cannot throw a checked exception, so an InitializeException from opening the
        // dialog is rethrown as an IllegalStateException.
        newPluginIcon.addClickListener(new MouseEvents.ClickListener() {
            @Override
            public void click(MouseEvents.ClickEvent event) {
                try {
                    createNewPlugin();
                }
                catch (InitializeException e) {
                    throw new IllegalStateException("Plugin couldn't be loaded. Possibly illegal state of configuration");
                }
            }

            private void createNewPlugin() throws InitializeException {
                NewPluginDialog dialog = new NewPluginDialog(null, null, Object.class);
                // The dialog is added as a window first, then trimmed: no parent selection,
                // identifier required and no create button.
                UI.getCurrent().addWindow(dialog);
                dialog.hideParentSelect();
                dialog.makeIdentifierMandatory();
                dialog.hideCreateButton();

                // The intersection cast makes the lambda Serializable. A dialog closed without a
                // configuration does nothing; otherwise the configuration is added as unconnected,
                // validation and form fields are refreshed, and if the user asked to edit it, it
                // is selected and the unconnected-plugins tree is brought up.
                dialog.addCloseListener((Window.CloseListener & Serializable) e -> {
                    MutablePluginConfiguration pc = ((NewPluginDialog) e.getSource()).getPluginConfiguration();
                    if (pc != null) {
                        new CreateNewUnconnectedPluginConfigurationCommand(application.getConfigurationDictionary(), pc).execute();
                        application.updateValidationState();
                        application.updateFormFields();
                        if (dialog.isEditAfterCreatingPlugin()) {
                            application.selectConfiguration(pc);
                            application.getPluginTreeUI().selectUnconnectedPluginsTree();
                        }
                    }
                });
            }
        });
    }

    private void makeRootNodeIcon() {
        Embedded icon = new Embedded(null, GuiResources.ICON_ROOT_NODE);
        icon.setId("selectRootNodeIcon");
        icon.setDescription("Set the root node of the plugin tree.");
        icon.addStyleName("with-hand");
        icon.setHeight(16, Sizeable.Unit.PIXELS);
        icon.setWidth(16, Sizeable.Unit.PIXELS);
        rootNodeIcon = Optional.of(icon);
        // Clicking only delegates to the application's setRootNode.
        icon.addClickListener((MouseEvents.ClickListener & Serializable) event -> application.setRootNode());
    }

    private void makeCleanUpIcon() {
        cleanUpIcon = new Embedded(null, GuiResources.ICON_CLEANUP);
        cleanUpIcon.setId("deleteAllUnconnectedPluginsIcon");
        cleanUpIcon.setDescription("Remove all unconnected plugins.");
        cleanUpIcon.setHeight(16, Sizeable.Unit.PIXELS);
        cleanUpIcon.setWidth(16, Sizeable.Unit.PIXELS);
        cleanUpIcon.addStyleName("with-hand");

        cleanUpIcon.addClickListener(new MouseEvents.ClickListener() {
            @Override
            public void click(MouseEvents.ClickEvent event) {
                CleanUpUnconnectedPluginsDialog dialog = new CleanUpUnconnectedPluginsDialog();
                // Plugins are removed only when the dialog reports a delete request; afterwards
                // the selection is cleared, the context reset to the default and validation
                // recomputed, so the editor no longer shows a configuration that may have been
                // removed.
                dialog.addCloseListener((Window.CloseListener & Serializable) e -> {
                    if (dialog.isDeleteRequested()) {
                        cleanupUnconnectedPlugins();
                        setPluginConfigurationEmpty();
                    }
                });
            }

            private void cleanupUnconnectedPlugins() {
                // Passes the display names of the fixed module root plugins to the dictionary's
                // clean-up.
                application.getConfigurationDictionary().cleanUpPlugins(IamModuleConfigRoot.getRootPluginDisplayNames());
            }

            private void setPluginConfigurationEmpty() {
                application.selectConfiguration(null);
                application.setSelectedContext(ConfigurationContext.defaultContext());
                application.updateValidationState();
            }
        });
    }

    private void makeLinkWithEditorIcon() {
        linkWithEditorIcon = new Embedded(null, getIconForLinkWithEditorIcon());
        linkWithEditorIcon.setId("linkWithEditorIcon");
        linkWithEditorIcon.setWidth(16, Sizeable.Unit.PIXELS);
        linkWithEditorIcon.setHeight(16, Sizeable.Unit.PIXELS);
        linkWithEditorIcon.setDescription(getDescriptionForLinkWithEditorIcon());
        linkWithEditorIcon.addStyleName("with-hand");

        // The flag is toggled first and then read again, so the icon image and tooltip always
        // match the new state.
        linkWithEditorIcon.addClickListener((MouseEvents.ClickListener & Serializable) event -> {
            application.setLinkPluginTreeWithEditor(!application.isPluginTreeLinkedWithEditor());
            linkWithEditorIcon.setSource(getIconForLinkWithEditorIcon());
            linkWithEditorIcon.setDescription(getDescriptionForLinkWithEditorIcon());
        });
    }

    /**
     * Chosen from the current linking flag, as is the tooltip below.
     */
    private Resource getIconForLinkWithEditorIcon() {
        return application.isPluginTreeLinkedWithEditor()
            ? GuiResources.ICON_LINK_WITH_EDITOR_ENABLED : GuiResources.ICON_LINK_WITH_EDITOR_DISABLED;
    }

    private String getDescriptionForLinkWithEditorIcon() {
        return application.isPluginTreeLinkedWithEditor()
            ? "Click to not select all occurrences of plugin being edited in tree."
            : "Click to always select all occurrences of plugin being edited in tree.";
    }

    private final class TreeSelectListener implements Property.ValueChangeListener {

        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            // The combo box holds only trees, so the value is cast straight to ConfigurationTree.
            ConfigurationTree tree = (ConfigurationTree) event.getProperty().getValue();

            treeContainer.showTree(tree);

            // Trees are compared by identity. Modules tree: new-plugin, root-node and
            // link-with-editor icons; unconnected tree: new-plugin and clean-up; inheritance tree:
            // root-node only. A value matching none leaves the icons as they were.
            if (tree == treeContainer.getModulesTree()) {
                showIcons(newPluginIcon, rootNodeIcon.orElse(null), linkWithEditorIcon);
            } else if (tree == treeContainer.getUnconnectedPluginsTree()) {
                showIcons(newPluginIcon, cleanUpIcon);
            } else if (treeContainer.getInheritanceTree().isPresent() && tree == treeContainer.getInheritanceTree().get()) {
                showIcons(rootNodeIcon.orElse(null));
            }
        }

        /**
         * Clears every icon, then adds the given ones in argument order after the combo box,
         * vertically centred and right-aligned; null entries are skipped.
         */
        private void showIcons(Embedded... iconsToShow) {
            hideAllIcons();
            for (Embedded icon : iconsToShow) {
                if (icon != null) {
                    layout.addComponent(icon);
                    layout.setComponentAlignment(icon, Alignment.MIDDLE_RIGHT);
                }
            }
        }

        /**
         * The combo box is never removed; removing an icon that is not currently in the layout has
         * no effect.
         */
        private void hideAllIcons() {
            layout.removeComponent(newPluginIcon);
            layout.removeComponent(linkWithEditorIcon);
            layout.removeComponent(cleanUpIcon);
            if (rootNodeIcon.isPresent()) {
                layout.removeComponent(rootNodeIcon.get());
            }
        }
    }
}
