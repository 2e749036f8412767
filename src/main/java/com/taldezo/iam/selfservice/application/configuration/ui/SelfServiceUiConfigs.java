/*
 * Holds the list of UI configurations for protected self-service flows as a plugin configuration,
 * and checks at configuration time that no two entries name the same flow. The list property is
 * optional, but when it is given it needs at least one element, and the Lombok builder can add
 * entries one at a time. The validator is static and works on the plugin configuration passed to
 * it, not on an instance. It hands the list property name and the key inside each entry to a
 * shared flow ID validator.
 */
package com.taldezo.iam.selfservice.application.configuration.ui;

import com.taldezo.iam.flow.application.configuration.validation.FlowIdConfigValidator;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

/**
 * The Protected Self-Service UIs of the Loginapp UI settings. The Loginapp validators check each entry of
 * "flowUis" against the configured protected self-service flows.
 */
@Plugin(displayName = "Protected Self-Service UIs",
        description = "User interface configurations for protected self-service flows.")
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class SelfServiceUiConfigs {

    /**
     * Must equal the name of the flowUis field, because the validators find the list entries
     * through this property name.
     */
    public static final String FLOW_USER_INTERFACES_PROPERTY = "flowUis";

    @PluginListProperty(optional = true, displayName = "Flow UIs",
            minElements = 1, description = "Allows to configure the user interface for the steps belonging to a flow.")
    @Singular("flowUi")
    private List<SelfServiceUiConfig> flowUis;

    /**
     * Rejects a configuration in which two flowUis entries declare the same flowId.
     */
    @ConfigurationValidator
    public static void validateUniqueFlows(PluginConfiguration pluginConfiguration,
                                           ConfigurationEnvironment configEnv,
                                           ConfigurationContext context,
                                           @SuppressWarnings("unused") Environment validationEnvironment)
            throws ConfigurationException {
        // The two names tell the shared validator where to look: the list under flowUis, then the
        // flowId key inside each element. For example, two entries that both give flowId "reset"
        // fail validation with a ConfigurationException.
        new FlowIdConfigValidator(pluginConfiguration, configEnv, context,
                FLOW_USER_INTERFACES_PROPERTY, "flowId")
                .validateFlowIdsUniqueForUis();
    }
}
