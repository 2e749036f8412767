/*
 * Plugin configuration for one technical client registration flow, exposing its steps and
 * processors through FlowConfig. Steps are stored as a plain list and wrapped into a new
 * FlowStepSequence on every getSteps call. Processor lookup delegates to the nested
 * FlowProcessorsConfig, whose declared default is DefaultTechClientRegProcessorsConfig. The plugin
 * framework runs the static validator on the configuration, and the Lombok builder with @Singular
 * lets code add steps one by one.
 */
package com.taldezo.iam.techclientreg.application.configuration;

import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorConfig;
import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorsConfig;
import com.taldezo.iam.flow.api.application.configuration.sequence.FlowStepSequence;
import com.taldezo.iam.flow.application.configuration.FlowConfig;
import com.taldezo.iam.flow.application.configuration.validation.FlowStepIdConfigValidators;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForTechClientRegFlows;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.techclientreg.application.configuration.processor.DefaultTechClientRegProcessorsConfig;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

import static com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer.pluginBuilder;

@Plugin(displayName = TechClientRegFlowConfig.TECHNICAL_CLIENT_REGISTRATION_FLOW_DISPLAY_NAME,
        description = "Configuration for a technical client registration flow.")
@Groups(groupSequence = {"Basic Settings", "Advanced Settings"}, openGroups = {"Basic Settings"})
@PluginLicenseRestriction(moduleAffiliation = "TechClientRegistration")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TechClientRegFlowConfig implements FlowConfig {

    // Shared with the @Plugin display name above, so both read the same constant.
    public static final String TECHNICAL_CLIENT_REGISTRATION_FLOW_DISPLAY_NAME = "Technical Client Registration Flow";

    // Declared required with at least one element, so an empty step list does not meet the
    // property's constraint.
    @PluginListProperty(optional = false, minElements = 1,
            description = "Steps of the flow.")
    @GroupProperty(groupIdentifier = "Basic Settings")
    @Singular
    private List<StepConfigForTechClientRegFlows> steps;

    @PluginProperty(description = "Processors are notified at various stages of the flow and offer hooks for custom logic.",
            defaultValue = DefaultTechClientRegProcessorsConfig.class, optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private FlowProcessorsConfig processors;

    @Override
    public FlowStepSequence getSteps() {
        // No sequence is cached: each call builds a fresh one from the current list through the
        // plugin builder.
        return pluginBuilder(FlowStepSequence.FlowStepSequenceBuilder.class)
                .steps(steps)
                .build();
    }

    @Override
    public List<FlowProcessorConfig> getProcessors() {
        // Returns whatever list the nested processors configuration yields.
        return processors.getProcessors();
    }

    // Invoked by the plugin framework as a configuration check; any failure surfaces as a
    // ConfigurationException.
    @ConfigurationValidator
    static void validateFlowConstraints(PluginConfiguration config,
                                        ConfigurationEnvironment environment,
                                        ConfigurationContext configurationContext,
                                        Environment env) throws ConfigurationException {
        // The whole check is delegated to FlowStepIdConfigValidators, which receives config twice,
        // together with the literal true.
        new FlowStepIdConfigValidators(config, environment, configurationContext, true, config)
                .validateFlowConstraints();
    }
}
