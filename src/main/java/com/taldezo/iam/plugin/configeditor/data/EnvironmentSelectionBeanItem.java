/*
 * Represents one environment in the menu-bar chooser. Two items are equal exactly when their
 * environments are equal. Each item also listens for value changes: when it becomes the chosen
 * value, it moves the shared EnvironmentSelection to its environment and refreshes the current
 * application. The common environment gets a fixed caption and a sort key of its own.
 */
package com.taldezo.iam.plugin.configeditor.data;

import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.google.common.annotations.VisibleForTesting;
import com.vaadin.data.HasValue;
import com.vaadin.ui.UI;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

/**
 * An <em>immutable</em> class for listing the environments of the environment selection box in the menu bar.
 */
@RequiredArgsConstructor
@EqualsAndHashCode(of = "configurationEnvironment")
public class EnvironmentSelectionBeanItem implements EnvironmentSelectionBean,
        HasValue.ValueChangeListener<EnvironmentSelectionBean> {

    private final ConfigurationEnvironment configurationEnvironment;
    private final EnvironmentSelection selection;
    private final ConfigurationEnvironment instanceEnvironment;

    @Override
    public String getCaption() {
        if (configurationEnvironment.isCommonEnvironment()) {
            return "Shared - all environments";
        }
        return configurationEnvironment.toString();
    }

    @Override
    public EnvironmentSelectionSortOrder getSortOrder() {
        if (configurationEnvironment.isCommonEnvironment()) {
            return EnvironmentSelectionSortOrder.COMMON_ENVIRONMENT;
        }
        return EnvironmentSelectionSortOrder.OTHER_ENVIRONMENT;
    }

    /**
     * Change listener, setting the selected environment.
     */
    @Override
    public void valueChange(HasValue.ValueChangeEvent<EnvironmentSelectionBean> event) {
        // Every item receives the event, but only the item equal to the new value acts. It does so
        // only when its environment is not already selected, which avoids a redundant refresh.
        if (event.getValue().equals(this) && !configurationEnvironment.equals(selection.getSelectedEnvironment())) {
            selection.setSelectedEnvironment(configurationEnvironment);
            getApplication().refresh();
        }
    }

    @Override
    public String getStyle() {
        // Only a non-common instance environment is highlighted. When the instance environment is
        // the common one, no style is set.
        if (!configurationEnvironment.isCommonEnvironment() &&
                configurationEnvironment.equals(instanceEnvironment)) {
            return "instanceenv";
        } else {
            return null;
        }
    }

    @VisibleForTesting
    ConfigEditorApplication getApplication() {
        // Casts the current UI, so this works only while a ConfigEditorApplication is the active
        // UI.
        return (ConfigEditorApplication) UI.getCurrent();
    }
}
