/*
 * Acts as a placeholder entry in the environment combo box that opens a dialog for creating a new
 * environment instead of selecting one. The selector registers it both as an item and as a
 * value-change listener, so it sees every selection but reacts only to its own. When the dialog
 * closes, the selector either selects the returned environment or snaps back to the previously
 * selected one, so the placeholder does not stay selected.
 */
package com.taldezo.iam.plugin.configeditor.ui.components;

import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.configeditor.data.EnvironmentSelectionBean;
import com.taldezo.iam.plugin.configeditor.data.EnvironmentSelectionSortOrder;
import com.taldezo.iam.plugin.configeditor.ui.dialog.NewEnvironmentDialog;
import com.vaadin.data.HasValue;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.Optional;

public class AddEnvironmentSelectionBeanItem implements EnvironmentSelectionBean, HasValue.ValueChangeListener<EnvironmentSelectionBean> {

    private static final String LABEL = "- Add environment -";
    private final ConfigurationEnvironmentSelector environmentSelector;

    public AddEnvironmentSelectionBeanItem(ConfigurationEnvironmentSelector environmentSelector){
        this.environmentSelector = environmentSelector;
    }

    @Override
    public void valueChange(HasValue.ValueChangeEvent<EnvironmentSelectionBean> event) {
        // Every registered listener receives each change; the equality check ignores selections of
        // real environments.
        if (event.getValue().equals(this)){
            ConfigEditorApplication configEditorApplication = (ConfigEditorApplication) UI.getCurrent();
            // The dialog receives the environments that already have real entries in the combo
            // box.
            NewEnvironmentDialog newEnvironmentDialog = new NewEnvironmentDialog(environmentSelector.getVisibleEnvironments());
            // The intersection cast makes the lambda serializable, since Vaadin components are
            // kept in the serializable session.
            newEnvironmentDialog.addCloseListener((Window.CloseListener & Serializable) e -> {

                Optional<ConfigurationEnvironment> newEnvironment = newEnvironmentDialog.getConfigurationEnvironment();

                // Empty means the dialog closed without creating an environment, so the combo box
                // is reset to the environment recorded in the selection model.
                if (newEnvironment.isPresent()) {
                    environmentSelector.select(newEnvironment.get());
                } else {
                    environmentSelector.resetComboboxToSelectedEnvironment();
                }
            });
            configEditorApplication.addWindow(newEnvironmentDialog);
        }
    }

    @Override
    public String getCaption() {
        return LABEL;
    }

    @Override
    public EnvironmentSelectionSortOrder getSortOrder() {
        // The selector uses this as the primary sort key, so this constant, not the caption, fixes
        // the entry's position.
        return EnvironmentSelectionSortOrder.ADD_ENVIRONMENT;
    }

    @Override
    public String getStyle() {
        return "addenv";
    }
}
