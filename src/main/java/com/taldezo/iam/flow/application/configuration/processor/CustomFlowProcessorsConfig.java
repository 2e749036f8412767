/*
 * Plugin configuration that holds an explicit, ordered list of processor configurations for a
 * flow. The plugin metadata carries the warning text shown to users about changing the processor
 * behaviour. Lombok generates the builder and constructors, and getProcessors exposes the list to
 * satisfy the FlowProcessorsConfig contract.
 */
package com.taldezo.iam.flow.application.configuration.processor;

import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorConfig;
import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorsConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

@Plugin(
        description = "<p>Allows to configure custom processors for any kind of flow.</p>"
                + "<p>"
                + "<b>Security Warning:</b> For advanced users only."
                + " A custom processor configuration may change the behavior of, e.g., counting of failed logins, "
                + "user locking and user validity checks. Using this advanced option may therefore have major security implications."
                + " Only use this option if you understand how to achieve a secure processor configuration."
                + "</p>",
        displayName = CustomFlowProcessorsConfig.CUSTOM_FLOW_PROCESSORS_NAME)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CustomFlowProcessorsConfig implements FlowProcessorsConfig {

    /**
     * Also used as the plugin display name in the annotation above, so the two cannot drift apart.
     */
    public static final String CUSTOM_FLOW_PROCESSORS_NAME = "Custom Flow Processors";

    @PluginListProperty(
            description = "<p>Custom list of processors that are applied in the configured order.</p>"
                    + "<p>It is crucial to understand that a faulty processor configuration leads to an insecure system. "
                    + "Unless the consequences are well understood, it is recommended to work with the respective "
                    + "default processors plugin provided for the flow type in question. Please read its documentation "
                    + "to know which processors it uses internally. Also read the plugin documentations of the "
                    + "individual processors, in particular to understand which processors are combinable and if so "
                    + "in which order."
                    + "</p>",
            optional = true)
    @Singular
    private List<FlowProcessorConfig> processors;

    public List<FlowProcessorConfig> getProcessors() {
        return processors;
    }

}
