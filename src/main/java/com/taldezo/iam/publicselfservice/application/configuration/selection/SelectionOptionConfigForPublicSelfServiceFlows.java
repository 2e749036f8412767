/*
 * Holds the configuration of one selectable option in a public self-service selection: its name,
 * the ordered steps run when it is chosen, and the condition that decides whether it may be
 * chosen. Lombok generates the getters, an empty constructor, an all-arguments constructor and a
 * builder.
 */
package com.taldezo.iam.publicselfservice.application.configuration.selection;

import com.taldezo.iam.flow.api.application.configuration.selection.CommonSelectionOptionConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForPublicSelfServiceFlows;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

/**
 * Configuration of a selectable subflow.
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Plugin(displayName = "Selection Option For Public Self-Service",
        description = "Configuration of a selectable subflow.")
public class SelectionOptionConfigForPublicSelfServiceFlows implements CommonSelectionOptionConfig {

    /**
     * Required. The same value is the option id in the selection REST calls and part of the UI
     * resource key, so renaming it changes the id clients must send.
     */
    @StringProperty(description = """
            <p>Name of this option.</p>
            <p>This name appears in the list of available options
            (<tt>POST /&lt;loginapp-uri&gt;/rest/public/self-service/selection/options/retrieve</tt>)
            and is used as the "id" parameter to select an option
            (<tt>POST /&lt;loginapp-uri&gt;/rest/public/self-service/selection/options/{id}/select</tt>).</p>
            <p>The name is also used in the UI (single-page application) as "id" of the options string resource key
            "<tt>public-self-service.selection.options.&lt;id&gt;</tt>".</p>
            <p>Note that the name is converted to lowercase and underscores "_" are replaced by a hyphen "-",
            e.g. the resource key for AIRLOCK_2FA would be "<tt>public-self-service.selection.options.airlock-2fa</tt>".</p>""",
            optional = false)
    private String name;

    @Singular
    @PluginListProperty(description = "Steps of this subflow.", minElements = 1, optional = false)
    private List<StepConfigForPublicSelfServiceFlows> steps;

    /**
     * Required. It is evaluated to decide whether this option can be selected, for example with
     * the Public Self-Service Allowed Condition.
     */
    @PluginProperty(description = "Defines the condition under which this option can be selected.", optional = false)
    private FlowConditionConfig condition;

}
