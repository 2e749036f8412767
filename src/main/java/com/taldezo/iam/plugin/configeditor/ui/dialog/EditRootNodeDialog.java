/*
 * Shows a modal window with one combo box per configuration tree root and, on OK, adds or removes
 * root plugin configurations in the dictionary given to the constructor. Each RootNode fills its
 * combo from the current application: a root missing from the application's configuration
 * dictionary is offered its assignable plugin classes, and a configured root is offered only a
 * removal entry. On OK, every combo selection is first copied into its node, then each node that
 * had a selection runs removal and then addition. Cancel only closes the window.
 */
package com.taldezo.iam.plugin.configeditor.ui.dialog;

import com.taldezo.iam.configeditor.shared.domain.IamModuleConfigRoot;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.configeditor.util.GuiResources;
import com.taldezo.iam.plugin.configeditor.util.VaadinHelper;
import com.taldezo.iam.plugin.framework.application.configuration.DefaultPluginConfiguration;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationDictionary;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginLoader;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.v7.data.Item;
import com.vaadin.v7.data.util.IndexedContainer;
import com.vaadin.v7.ui.ComboBox;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * Dialog to add/remove/replace root nodes in the config tree.
 *
 * @see IamModuleConfigRoot
 */
public class EditRootNodeDialog extends Window {

    private static final ELogger LOG = ELoggerFactory.getLogger(EditRootNodeDialog.class);

    /**
     * Item id of the combo entry that asks for a configured root to be removed; setClassValue
     * compares each selection against it to tell a removal from a plugin class.
     */
    private static final String DELETE_NODE = "DELETE";

    /**
     * Fixed order of the six roots; it sets both the top-to-bottom order of the combos and the
     * order in which nodes are updated on OK.
     */
    private final List<RootNode> rootNodes;
    private final PluginConfigurationDictionary configurationDictionary;

    /**
     * Pairs one root with its combo box and carries the selection's outcome from setClassValue to
     * updateNode.
     */
    private static class RootNode {

        private static final String PROPERTY_DISPLAY_NAME = "displayName";

        private final ComboBox comboBox;
        private final IamModuleConfigRoot configRoot;
        /**
         * Plugin class to register for this root, or null when removal was chosen; only read once
         * resetNode is true.
         */
        private Class<?> nodeClass;
        /**
         * Set when the combo had any selection at OK time; nodes left unselected keep it false and
         * updateNodes skips them.
         */
        private boolean resetNode;

        /**
         * Must run while UI.getCurrent() is the ConfigEditorApplication, because filling the combo
         * reads the plugin and configuration dictionaries from it.
         */
        public RootNode(IamModuleConfigRoot root, String htmlId) {
            comboBox = makeRootNodeComboBox(root.getConfigEditorCaption(), root);
            comboBox.setId(htmlId);
            configRoot = root;
        }

        public Object getValue() {
            return comboBox.getValue();
        }

        private ComboBox makeRootNodeComboBox(String caption, IamModuleConfigRoot medusaModuleConfigRoot) {
            ComboBox combo = new ComboBox(caption);
            combo.setWidth("100%");
            combo.setNullSelectionAllowed(true);
            combo.setDescription("Base class: " + medusaModuleConfigRoot.getPluginClass().getCanonicalName());
            initAssignablePluginClasses(combo, medusaModuleConfigRoot);

            return combo;
        }

        /**
         * Backs the combo with an IndexedContainer whose single displayName property is the item
         * caption, so item ids are either Class objects or the DELETE string.
         */
        private void initAssignablePluginClasses(ComboBox combo, IamModuleConfigRoot rootNode) {

            Set<Class<?>> pluginClasses = getApplication().getPluginDictionary()
                    .getAssignablePluginClasses(rootNode.getPluginClass());

            IndexedContainer dataSource = new IndexedContainer();
            dataSource.addContainerProperty(PROPERTY_DISPLAY_NAME, String.class, null);
            combo.setItemCaptionPropertyId(PROPERTY_DISPLAY_NAME);
            combo.setContainerDataSource(dataSource);

            // add deleteRootNodeEntry only if the root node exists in configuration
            MutablePluginConfiguration rootPc = getApplication().getConfigurationDictionary()
                    .getByDisplayName(rootNode.getPluginDisplayName());
            // The two item kinds never mix, so for an already configured root this dialog offers
            // removal only.
            if (rootPc == null) {
                addPluginItem(combo, pluginClasses);
            } else {
                addNodeRemoveItem(combo, rootNode);
            }

            // The ascending flag is false, so entries are listed in descending caption order.
            dataSource.sort(new Object[]{PROPERTY_DISPLAY_NAME}, new boolean[]{false});
        }

        private void addPluginItem(ComboBox combo, Set<Class<?>> pluginClasses) {
            for (Class<?> classObj : pluginClasses) {
                Item item = combo.addItem(classObj);
                // The caption is the plugin's display name, while the item id stays the Class so
                // setClassValue can cast it back.
                VaadinHelper.setPropertyValue(item, PROPERTY_DISPLAY_NAME, PluginLoader.getDisplayName(classObj));
            }
        }

        private void addNodeRemoveItem(ComboBox combo, IamModuleConfigRoot rootNode) {
            // This is the only entry in such a combo, so any selection in it at OK means removal.
            combo.addItem(DELETE_NODE);
            combo.setItemIcon(DELETE_NODE, GuiResources.ICON_DELETE);
            VaadinHelper.setPropertyValue(combo.getItem(DELETE_NODE), PROPERTY_DISPLAY_NAME,
                    " remove root node: " + rootNode.getConfigEditorCaption());
        }
    }

    @SuppressFBWarnings(value = {"MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR"})
    public EditRootNodeDialog(PluginConfigurationDictionary pluginConfigurationDictionary) {
        configurationDictionary = pluginConfigurationDictionary;
        configureWindow();

        RootNode globalConfigsNode = new RootNode(IamModuleConfigRoot.GLOBAL,
                "mainSettingsRootNodeCombobox");
        RootNode loginappNode = new RootNode(IamModuleConfigRoot.LOGINAPP,
                "loginApplicationRootNodeCombobox");
        RootNode adminappNode = new RootNode(IamModuleConfigRoot.ADMINAPP,
                "adminToolRootNodeCombobox");
        RootNode transactionApprovalNode = new RootNode(IamModuleConfigRoot.TRANSACTION_APPROVAL,
                "transactionApprovalRootNodeCombobox");
        RootNode apiPolicyServiceNode = new RootNode(IamModuleConfigRoot.API_POLICY_SERVICE,
                "apiPolicyServiceRootNodeCombobox");
        RootNode serverNode = new RootNode(IamModuleConfigRoot.SERVER,
                "serviceContainerRootNodeCombobox");

        // List.of gives an unmodifiable list, so the set of roots is fixed for the dialog's
        // lifetime.
        rootNodes = List.of(globalConfigsNode, loginappNode, adminappNode, transactionApprovalNode,
                apiPolicyServiceNode, serverNode);

        // Built only after rootNodes is assigned, because buildLayout iterates it.
        setContent(buildLayout());

        // Focus goes to the login application combo, the second in the list, not the first.
        loginappNode.comboBox.focus();
    }

    private void configureWindow() {
        setWidth(300, Sizeable.Unit.PIXELS);
        setCaption("Edit root node plugins");
        setModal(true);
        setResizable(false);
    }

    private VerticalLayout buildLayout() {
        VerticalLayout vl = new VerticalLayout();

        Panel panel = new Panel("Select the new plugin classes.");
        VerticalLayout innerLayout = new VerticalLayout();
        for (RootNode node : rootNodes) {
            innerLayout.addComponent(node.comboBox);
        }

        panel.setContent(innerLayout);
        vl.addComponent(panel);
        vl.addComponent(makeFooter());
        return vl;
    }

    private HorizontalLayout makeFooter() {
        Button okButton = makeConfirmButton();
        Button cancelButton = makeCancelButton();

        HorizontalLayout hl = new HorizontalLayout();
        hl.setSpacing(false);
        hl.setWidth(100, Sizeable.Unit.PERCENTAGE);
        hl.addComponent(cancelButton);
        hl.addComponent(okButton);
        hl.setComponentAlignment(cancelButton, Alignment.MIDDLE_LEFT);
        hl.setComponentAlignment(okButton, Alignment.MIDDLE_RIGHT);

        return hl;
    }

    private Button makeCancelButton() {
        Button cancelButton = new Button("Cancel");
        cancelButton.setId("cancelButton");
        // Cancel discards every selection: nothing is copied into the nodes and the dictionary is
        // untouched.
        cancelButton.addClickListener((Button.ClickListener & Serializable) event -> getApplication()
                .removeWindow(EditRootNodeDialog.this));

        return cancelButton;
    }

    private Button makeConfirmButton() {
        Button okButton = new Button("OK");
        okButton.setId("primaryButton");
        okButton.addStyleName("primary");

        okButton.addClickListener((Button.ClickListener & Serializable) event -> {

            // set the value to be updated to each root note
            for (RootNode node : rootNodes) {
                setClassValue(node);
            }

            // Updates start only after every node has been marked, and the window is removed right
            // afterwards whatever the updates did.
            updateNodes();
            getApplication().removeWindow(EditRootNodeDialog.this);
        });

        // Enter runs the same listener as clicking OK.
        okButton.setClickShortcut(KeyCode.ENTER);

        return okButton;
    }

    /**
     * Turns one selection into node state. Example: DELETE selected gives resetNode true and
     * nodeClass null; a Class selected gives resetNode true and that class; no selection leaves
     * both fields as they were.
     */
    private void setClassValue(RootNode node) {
        Object value = node.getValue();
        if (value != null) {
            node.resetNode = true;
            if (!value.equals(DELETE_NODE)) {
                node.nodeClass = (Class) value;
            } else {
                node.nodeClass = null;
            }
        }
    }

    private void updateNodes() {
        for (RootNode node : rootNodes) {
            if (node.resetNode) {
                updateNode(node);
            }
        }
    }

    /**
     * Removal is tried before addition; with the combo contents above, a DELETE choice only
     * reaches removal and a class chosen for an unconfigured root only reaches addition.
     */
    private void updateNode(RootNode node) {
        removeNodeFromConfiguration(node);
        addNodeToConfiguration(node);
    }

    /**
     * Builds a DeletePluginConfigurationDialog and registers its close handling: when didIt() is
     * true, the editor's selection is cleared with a tray notice if it was the deleted
     * configuration, and validation state and form fields are refreshed.
     */
    private void showDeletePluginConfigurationDialog(MutablePluginConfiguration toBeDeleted) {
        DeletePluginConfigurationDialog dialog =
                new DeletePluginConfigurationDialog(toBeDeleted, toBeDeleted.getPluginDisplayName());
        dialog.addCloseListener((Window.CloseListener & Serializable) e -> {
            DeletePluginConfigurationDialog closedDialog = (DeletePluginConfigurationDialog) e.getSource();

            if (closedDialog.didIt()) {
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
     * The cast fails if the current UI is not a ConfigEditorApplication, which RootNode's
     * constructor also relies on.
     */
    private static ConfigEditorApplication getApplication() {
        return (ConfigEditorApplication) UI.getCurrent();
    }

    /**
     * Looks the root up by its plugin display name in the constructor's dictionary; when absent
     * nothing happens, so a new root goes straight to addition.
     */
    private void removeNodeFromConfiguration(RootNode node) {
        // check if node is already existing
        MutablePluginConfiguration pluginCfg = configurationDictionary.getByDisplayName(
                node.configRoot.getPluginDisplayName());
        if (pluginCfg != null) {
            LOG.debug("setRootNode() - removing :" + pluginCfg.getPluginDisplayName());
            showDeletePluginConfigurationDialog(pluginCfg);
        }
    }

    private void addNodeToConfiguration(RootNode node) {
        if (node.nodeClass != null) {
            LOG.debug("setRootNode() - adding :" + node.configRoot.getConfigEditorCaption() + ": "
                    + node.nodeClass.getCanonicalName());
            // The new entry uses the root's fixed plugin display name and the selected class's
            // canonical name.
            configurationDictionary.addConfigTreeRootPluginConfiguration(
                    new DefaultPluginConfiguration(node.configRoot.getPluginDisplayName(),
                            node.nodeClass.getCanonicalName()));
        }
    }
}
