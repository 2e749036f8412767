/*
 * Holds the configuration of one transaction approval flow: its ID, ordered steps, processors and
 * username transformers. Lombok's builder and constructors fill the fields. Configuration is
 * validated by the static validator, and the getters then adapt the stored values into the types
 * the flow engine consumes. getSteps wraps the raw step list into a FlowStepSequence, and
 * getProcessors delegates to whichever FlowProcessorsConfig is set.
 */
package com.taldezo.iam.transactionapproval.application.configuration.flow;

import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorConfig;
import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorsConfig;
import com.taldezo.iam.flow.api.application.configuration.sequence.FlowStepSequence;
import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.application.configuration.FlowConfig;
import com.taldezo.iam.flow.application.configuration.flow.FlowIdConfig;
import com.taldezo.iam.flow.application.configuration.validation.FlowStepIdConfigValidators;
import com.taldezo.iam.flow.shared.application.configuration.FlowUserNameTransformerConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForTransactionApprovalFlows;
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
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

@Plugin(displayName = TransactionApprovalFlowConfig.TRANSACTION_APPROVAL_FLOW_DISPLAY_NAME,
        description = "Configuration for a transaction approval flow.")
@Groups(groupSequence = {"Basic Settings", "Advanced Settings"},
        openGroups = "Basic Settings")
@PluginLicenseRestriction(moduleAffiliation = "TransactionApproval")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class TransactionApprovalFlowConfig implements FlowConfig, FlowUserNameTransformerConfig {

    public static final String TRANSACTION_APPROVAL_FLOW_DISPLAY_NAME = "Transaction Approval Flow";

    // This field is required, and getFlowId dereferences it. An instance created through the
    // no-arg constructor or a builder without a flow ID throws NullPointerException on getFlowId.
    @PluginProperty(displayName = "Flow ID",
            optional = false,
            description = "Unique ID for this flow, which is used for selecting or referencing a flow.")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private FlowIdConfig flowId;
    // The string must match the field name above, since it names that property as text. Renaming
    // the field without updating this constant breaks any lookup that uses it.
    public static final String ID_PROPERTY = "flowId";

    // At least one step is required. Through the builder, @Singular collects steps one by one and
    // yields an unmodifiable list, empty if none were added. The no-arg constructor leaves the
    // field null.
    @PluginListProperty(description = "Steps of the flow.",
            minElements = 1,
            optional = false
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    @Singular
    private List<StepConfigForTransactionApprovalFlows> steps;

    // If this is not configured, the annotation names DefaultTransactionApprovalProcessorsConfig
    // as the default. Lombok's builder itself does not apply that default, so a builder-made
    // instance without processors holds null here.
    @PluginProperty(defaultValue = DefaultTransactionApprovalProcessorsConfig.class,
            description = "Processors get notified about the various stages of the flow and offer hooks" +
                          " to plug in custom logic. These processors realize the entire authentication logic" +
                          " such as incrementing failed login counters or checking of user validity. ",
            optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private FlowProcessorsConfig processors;

    // This field is optional. Through the builder, @Singular gives an empty unmodifiable list when
    // no transformer is added. Through the no-arg constructor, it stays null.
    @PluginListProperty(description = "Username transformers may transform the provided username into the single unique user ID required for the flow."
                                      + "<br />The transformation of a username takes place in the first step before the user is loaded."
                                      + " Note that username transformers have no effect on the propagated username value."
                                      + " Transformers can be chained, i.e. a first transformer could normalize the original name,"
                                      + " where the next transformer looks up the normalized name in a database for potential transformation matches."
                                      + "<br />In contrary to the above description of chaining, a transformer can also signal that it already found the final user ID and the chain must stop after it."
                                      + "<br/>For further details please refer to the documentation of the username transformer plugins.",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @Singular
    private List<UsernameTransformer> usernameTransformers;

    @Override
    public FlowId getFlowId(){
        return flowId.getId();
    }

    // A new FlowStepSequence is built on every call from the stored step list, in its stored
    // order. Callers should not expect identity between calls.
    public FlowStepSequence getSteps() {
        return PluginPropertyBuilderInitializer.pluginBuilder(FlowStepSequence.FlowStepSequenceBuilder.class).steps(steps).build();
    }

    public List<FlowProcessorConfig> getProcessors(){
        // The flow's processor chain is whatever the configured FlowProcessorsConfig returns. With
        // the default class, that is its fixed seven-entry list. If processors is null, this line
        // throws NullPointerException.
        return processors.getProcessors();
    }

    // The plugin framework locates this static method through the annotation, so its signature
    // must stay as the framework expects. All checking is delegated to FlowStepIdConfigValidators,
    // which receives the configuration both as the first and as the last argument. Any
    // ConfigurationException it raises propagates unchanged.
    @ConfigurationValidator
    static void validateFlowConstraints(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment validationEnvironment) throws ConfigurationException{
        new FlowStepIdConfigValidators(config, env, context, true, config).validateFlowConstraints();
    }

    // The stored list is returned as is, without copying. A builder-made instance therefore hands
    // out an unmodifiable list, while an instance from the no-arg constructor may return null.
    @Override
    public List<UsernameTransformer> getUsernameTransformers(){
        return usernameTransformers;
    }

}
