/*
 * Plugin configuration of one freely composed protected self-service flow, exposed to the flow
 * engine through FlowConfig: its ID, step sequence, processors and need for user persistency. The
 * plugin properties are stored as plain fields. The interface methods convert them on each call,
 * wrapping the step list in a FlowStepSequence and negating the persistencyless flag.
 */
package com.taldezo.iam.selfservice.application.configuration.flow;

import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorConfig;
import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorsConfig;
import com.taldezo.iam.flow.api.application.configuration.sequence.FlowStepSequence;
import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.application.configuration.FlowConfig;
import com.taldezo.iam.flow.application.configuration.flow.FlowIdConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForSelfServiceFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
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
 * A protected self-service flow whose steps are configured freely. Only a persistencyless flow
 * can run without a user store (see LoginappUserStoreValidator).
 */
@Plugin(displayName = "Custom Protected Self-Service Flow",
        description = "Configuration for a protected self-service flow performed by an authenticated user.")
@Groups(groupSequence = {"Basic Settings", "Advanced Settings"}, openGroups = {"Basic Settings"})
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CustomProtectedSelfServiceFlowConfig implements FlowConfig {

    // Mandatory, because getFlowId dereferences it without a null check.
    @PluginProperty(displayName = "Flow ID",
            description = "Unique ID for this flow, which is used for selecting or referencing a flow.",
            optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private FlowIdConfig flowId;

    // The @Singular builder method step(...) adds one step; at least one step is required.
    @PluginListProperty(description = "Steps of the flow.", optional = false, minElements = 1)
    @GroupProperty(groupIdentifier = "Basic Settings")
    @Singular
    private List<StepConfigForSelfServiceFlows> steps;

    // Optional; when it is absent, getProcessors falls back to an empty list.
    @PluginProperty(description = "Processors are notified at various stages of the flow and offer hooks for custom logic.",
            optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private FlowProcessorsConfig processors;

    // Defaults to false, so a flow requires user persistency unless this is switched on.
    @BooleanProperty(description = "If enabled, the flow does not require user persistency, so it can also run "
            + "without a user store. Enable only if no step of the flow reads or writes user data.",
            optional = true,
            defaultValue = "false")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean persistencyless;

    @Override
    public FlowId getFlowId() {
        // Throws NullPointerException on an instance built without a flow ID.
        return flowId.getId();
    }

    @Override
    public FlowStepSequence getSteps() {
        // Builds a sequence from the configured steps on each call, through the plugin builder
        // initializer.
        return PluginPropertyBuilderInitializer.pluginBuilder(FlowStepSequence.FlowStepSequenceBuilder.class)
                .steps(this.steps)
                .build();
    }

    // No processors configured means none are notified.
    @Override
    public List<FlowProcessorConfig> getProcessors() {
        return processors == null ? List.of() : processors.getProcessors();
    }

    @Override
    public boolean requiresUserPersistency() {
        // Example: persistencyless = false (the default) gives true, so a user store is needed;
        // true gives false.
        return !persistencyless;
    }
}
