/*
 * Configures a generic identity propagation as a chain of plugin settings: a condition decides
 * whether it runs, a value provider yields the ticket string, encoders transform that string in
 * list order, and a response adder writes the result to the response. The class only holds these
 * configurations and runs none of them.
 */
package com.taldezo.iam.authentication.application.configuration.idpropagation;

import com.taldezo.iam.authentication.api.application.configuration.idpropagation.ResponseAdderConfig;
import com.taldezo.iam.common.api.application.configuration.encoder.StringEncoderConfig;
import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.application.configuration.selection.condition.AlwaysTrueConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

/**
 * The builder and the all-args constructor take the fields in the order ticketStringProvider,
 * encoders, ticketAdder, condition.
 */
@Plugin(
    displayName = "Generic ID Propagator",
    description = "<p>Generic Identity Propagator that allows creating a ticket string and adding it to the response.</p>"
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class GenericIdentityPropagationConfig implements IdentityPropagationConfig {

    @Getter
    @PluginProperty(
        description = "<p>Provides the string containing the information to be propagated.</p>" +
            "<p>Ensure that this provider never returns <code>null</code>. The \"Condition\" property can be used to " +
            "skip this identity propagation if there is nothing to propagate.</p>",
        optional = false
    )
    private StringValueProviderConfig ticketStringProvider;

    @Singular
    @PluginListProperty(
        description = "Encode the string before it is added to the response. The encoders are applied in the configured order.",
        optional = true
    )
    private List<StringEncoderConfig> encoders;

    /**
     * Any ResponseAdderConfig fits here, such as the cookie adder or the forward location
     * parameter adder.
     */
    @PluginProperty(
        description = "Adds the encoded string to the response.",
        optional = false
    )
    private ResponseAdderConfig ticketAdder;

    /**
     * AlwaysTrueConditionConfig is the default only in the annotation. A builder that never sets
     * condition leaves this field null.
     */
    @PluginProperty(
        description = "Defines the condition under which this identity propagation is executed.",
        defaultValue = AlwaysTrueConditionConfig.class,
        optional = true
    )
    private FlowConditionConfig condition;

}
