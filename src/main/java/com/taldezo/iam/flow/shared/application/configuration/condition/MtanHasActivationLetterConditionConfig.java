/*
 * Holds the settings for a flow-selection condition about an mTAN activation letter. Its only
 * setting, the MtanHandler, has the same declaration as in the mTAN token condition.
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
@AllArgsConstructor
@NoArgsConstructor
@Plugin(displayName = "Has mTAN Activation Letter",
        description = "Flow selection condition that selects the subflow depending on whether the user has an mTAN activation letter.")
public class MtanHasActivationLetterConditionConfig implements FlowConditionConfig {

    /**
     * Required, yet null after the no-argument constructor or after a builder call that never sets
     * it.
     */
    @PluginProperty(optional = false,
            description = "The mTAN handler to load the user's mTAN tokens.",
            displayName = "MTAN Handler")
    private MtanHandler mtanHandler;

}
