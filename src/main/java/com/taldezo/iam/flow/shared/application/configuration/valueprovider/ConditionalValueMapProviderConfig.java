/*
 * Configures a value map provider that wraps another one behind a flow condition: per its
 * description, the inner provider's values are relayed only when the condition holds. Both parts
 * are required settings and are exposed through getters for the evaluating code.
 */
package com.taldezo.iam.flow.shared.application.configuration.valueprovider;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        displayName = ConditionalValueMapProviderConfig.DISPLAY_NAME,
        description = "Optionally relays the values of another Value Map Provider, depending on the evaluation of a flow condition."
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConditionalValueMapProviderConfig implements ValueMapProviderConfig {
    public static final String DISPLAY_NAME = "Conditional Value Map Provider";

    @PluginProperty(
            description = "A condition that must be met for this Value Map Provider "
                    + "to relay the values of the embedded Value Map Provider.",
            optional = false
    )
    private FlowConditionConfig condition;

    /**
     * Typed as the general value map configuration, so any provider can be nested here, including
     * another conditional one to require two conditions in turn.
     */
    @PluginProperty(
            description = "A Value Map Provider whose provided values will be "
                    + "relayed by this Value Map Provider only if the condition is met.\n",
            optional = false
    )
    private ValueMapProviderConfig valueMapProvider;

    /**
     * Returned as stored; after the no-argument constructor it is null until set.
     */
    public FlowConditionConfig getCondition() {
        return condition;
    }

    public ValueMapProviderConfig getValueMapProvider() {
        return valueMapProvider;
    }
}
