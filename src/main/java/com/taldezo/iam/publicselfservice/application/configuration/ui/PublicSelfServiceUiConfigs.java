/*
 * Holds the plugin configuration that gives each flow its user-interface settings, and looks up
 * the entry for a given flow. Entries sit in a list filled either by the plugin framework or
 * through the Lombok builder, whose singular method flowUi adds one entry at a time. A static
 * validator hooked into the configuration framework checks flow ids across the entries, and
 * byFlowId returns the first entry in list order whose id matches.
 */
package com.taldezo.iam.publicselfservice.application.configuration.ui;

import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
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
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.Optional;

@Plugin(displayName = "Public Self-Service UIs",
        description = "User interface configurations for public self-service flows.")
@AllArgsConstructor
@NoArgsConstructor
@Builder(toBuilder = true)
public class PublicSelfServiceUiConfigs {

    /**
     * Equals the field name flowUis; the validator gets this name to find the list of entries in
     * the raw configuration.
     */
    public static final String FLOW_USER_INTERFACES_PROPERTY = "flowUis";

    /**
     * Optional as a whole, but when present it must hold at least one element.
     */
    @PluginListProperty(optional = true, displayName = "Flow UIs",
            minElements = 1, description = "Allows to configure the user interface for the steps belonging to a flow.")
    @Getter
    @Singular("flowUi")
    private List<PublicSelfServiceUiConfig> flowUis;

    /**
     * Streams the entries in list order and stops at the first whose flow id equals the argument.
     * It returns an empty Optional when no entry matches.
     */
    public Optional<PublicSelfServiceUiConfig> byFlowId(FlowId flowId) {
        return flowUis.stream()
                .filter(config -> matchesId(config, flowId))
                .findFirst();
    }

    private boolean matchesId(PublicSelfServiceUiConfig config, FlowId id) {
        return config.getFlowId().equals(id);
    }

    /**
     * The configuration framework calls this during validation. The last parameter is not used.
     * Failures surface as ConfigurationException.
     */
    @ConfigurationValidator
    public static void validateUniqueFlows(PluginConfiguration pluginConfiguration,
                                           ConfigurationEnvironment configEnv,
                                           ConfigurationContext context,
                                           @SuppressWarnings("unused") Environment validationEnvironment)
            throws ConfigurationException {
        // Passes the list property name and the element property flowId, so the check compares the
        // flowId value of every entry in the flowUis list.
        new FlowIdConfigValidator(pluginConfiguration, configEnv, context,
                FLOW_USER_INTERFACES_PROPERTY, "flowId")
                .validateFlowIdsUniqueForUis();
    }
}
