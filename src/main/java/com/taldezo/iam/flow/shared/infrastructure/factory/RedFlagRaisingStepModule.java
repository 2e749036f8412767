package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.shared.application.configuration.step.RedFlagRaisingStepConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/**
 * These module is used to provide a Condition for taking the right transition in the state
 * machine, based on the RedFlagRaisingStepConfig
 */
@ModuleForConfig(RedFlagRaisingStepConfig.class)
public class RedFlagRaisingStepModule extends PrivateModule {

    /**
     * The configured condition plugin is converted into its logic object. The resulting
     * FlowCondition decides which transition the state machine takes after this step.
     */
    @Exposed
    @Provides
    FlowCondition provideRaisingFlowCondition(RedFlagRaisingStepConfig config, PluginConfigToLogic configToLogic) {
        return configToLogic.getLogic(config.getCondition());
    }

    @Override
    protected void configure() {
        // nothing to do
    }
}
