package com.taldezo.iam.publicselfservice.application.configuration.ui;

import com.taldezo.iam.flow.ui.application.configuration.StepUiConfig;

/**
 * @see StepUiConfig
 */
public interface PublicSelfServiceStepUiConfig extends StepUiConfig {
}
