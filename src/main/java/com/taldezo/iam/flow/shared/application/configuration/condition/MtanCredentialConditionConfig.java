/*
 * Holds the settings for a flow-selection condition that checks for an mTAN token. Its one setting
 * is a required MtanHandler, and Lombok generates the getter, builder and both constructors.
 */
package com.taldezo.iam.flow.shared.application.configuration.condition;

import com.taldezo.iam.core.misc.impl.authen.mtan.MtanHandler;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(displayName = "Has mTAN Token",
        description = "Flow condition that is fulfilled depending on whether the user has an active mTAN token.")
public class MtanCredentialConditionConfig implements FlowConditionConfig {

    /**
     * The explicit display name "MTAN Handler" replaces whatever label the plugin metadata would
     * otherwise show.
     */
    @PluginProperty(optional = false,
            description = "The mTAN handler to load the user's mTAN tokens.",
            displayName = "MTAN Handler")
    private MtanHandler mtanHandler;

}
