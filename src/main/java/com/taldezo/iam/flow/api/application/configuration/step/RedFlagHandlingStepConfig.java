package com.taldezo.iam.flow.api.application.configuration.step;

import com.taldezo.iam.flow.api.application.configuration.redflag.RedFlagConfig;

/**
 * Marks steps that can handle red flags they encounter hence these steps have the config red flag handling configuration
 */
public interface RedFlagHandlingStepConfig extends FlowStepConfig {
    /**
     * The red flag handling configuration that applies to this step.
     */
    RedFlagConfig getRedFlag();
}
