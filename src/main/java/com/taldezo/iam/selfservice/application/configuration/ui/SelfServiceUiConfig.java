/*
 * Plugin configuration of the UI for one protected self-service flow: the flow it belongs to,
 * whether Goto buttons are shown, and optional maintenance message settings. The class has no
 * getters, so validators read the properties by name from the plugin configuration.
 * SelfServiceUiConfigValidator checks the Goto buttons against the steps of the flow configuration
 * it is given.
 */
package com.taldezo.iam.selfservice.application.configuration.ui;

import com.taldezo.iam.flow.api.application.configuration.MaintenanceMessageUiSettings;
import com.taldezo.iam.flow.application.configuration.flow.FlowIdConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * The user interface of one protected self-service flow. Its steps are shown with their default UIs.
 */
@Plugin(displayName = "Protected Self-Service UI",
        description = "User interface for a protected self-service flow."
                + "<p>Note that the corresponding protected self-service flow must also be configured in order for this "
                + "user interface to be available.</p>")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SelfServiceUiConfig {

    /**
     * Mandatory; SelfServiceUiConfigValidator reports its Goto violations under this property's
     * name, flowId, so renaming the field breaks that link.
     */
    @PluginProperty(displayName = "Flow ID", optional = false,
            description = "The identifier of the protected self-service flow that the user interface configuration refers to.")
    private FlowIdConfig flowId;

    // Read by name ("showGotoButtons") in SelfServiceUiConfigValidator.
    @BooleanProperty(displayName = "Show Goto Buttons", optional = true, defaultValue = "true",
            description = "Show Goto buttons for all configured Goto targets on all pages of this flow. "
                    + "Clicking a Goto button will redirect to the corresponding Goto target.")
    private boolean showGotoButtons;

    // Read by name ("maintenanceMessageUiSettings") in MaintenanceMessageUiConfigValidator.
    @PluginProperty(displayName = "Maintenance Message UI Settings", optional = true,
            description = "Settings to define if and how maintenance messages are displayed for this flow.")
    private MaintenanceMessageUiSettings maintenanceMessageUiSettings;
}
