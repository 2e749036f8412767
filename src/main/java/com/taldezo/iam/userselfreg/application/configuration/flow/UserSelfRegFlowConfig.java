/*
 * Holds the plugin configuration of one user self-registration flow and serves it to the flow
 * engine through the FlowConfig interface. The annotations put the mandatory flow ID and step list
 * under "Basic Settings" and the optional processors under "Advanced Settings", and the first of
 * these groups is opened by default. The getters translate the stored plugin values on every call:
 * the ID is unwrapped from its FlowIdConfig, the step list is wrapped in a FlowStepSequence, and
 * an absent processors block becomes an empty list. Lombok supplies the builder and both
 * constructors.
 */
package com.taldezo.iam.userselfreg.application.configuration.flow;

import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorConfig;
import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorsConfig;
import com.taldezo.iam.flow.api.application.configuration.sequence.FlowStepSequence;
import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.application.configuration.FlowConfig;
import com.taldezo.iam.flow.application.configuration.flow.FlowIdConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForUserSelfRegFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

/**
 * A user self-registration flow, performed by a user who is not yet known.
 */
@Plugin(displayName = "User Self-Registration Flow",
        description = "Configuration for a user self-registration flow.")
@Groups(groupSequence = {"Basic Settings", "Advanced Settings"}, openGroups = {"Basic Settings"})
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserSelfRegFlowConfig implements FlowConfig {

    // The UI validator looks the ID up under the name "flowId".
    @PluginProperty(displayName = "Flow ID",
            description = "Unique ID for this flow, which is used for selecting or referencing a flow.",
            optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private FlowIdConfig flowId;

    // At least one step is required; @Singular gives the builder an adder for single steps next to
    // steps(...) for a whole collection.
    @PluginListProperty(description = "Steps of the flow.", optional = false, minElements = 1)
    @GroupProperty(groupIdentifier = "Basic Settings")
    @Singular
    private List<StepConfigForUserSelfRegFlows> steps;

    // Optional, so it stays null when omitted; getProcessors handles that case.
    @PluginProperty(description = "Processors are notified at various stages of the flow and offer hooks for custom logic.",
            optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private FlowProcessorsConfig processors;

    @Override
    public FlowId getFlowId() {
        // Needs flowId to be set, as its mandatory property requires; with flowId null this line
        // throws NullPointerException.
        return flowId.getId();
    }

    @Override
    public FlowStepSequence getSteps() {
        // Nothing is cached: every call runs the plugin builder again over the current steps list.
        return PluginPropertyBuilderInitializer.pluginBuilder(FlowStepSequence.FlowStepSequenceBuilder.class)
                .steps(this.steps)
                .build();
    }

    // No processors configured means none are notified.
    @Override
    public List<FlowProcessorConfig> getProcessors() {
        return processors == null ? List.of() : processors.getProcessors();
    }
}
