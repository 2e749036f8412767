/*
 * Declares the plugin configuration for a configurable, configuration-driven UI of a step in
 * authentication or authorization flows. It adds no fields or logic of its own: the constructor
 * passes every value to ConfigurableStepUiConfig, and implementing AuthenticationStepUiConfig
 * marks it as an authentication step UI.
 */
package com.taldezo.iam.authentication.application.configuration.ui;

import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthorizationFlows;
import com.taldezo.iam.flow.ui.application.configuration.configurable.ConfigurableStepUiConfig;
import com.taldezo.iam.flow.ui.application.configuration.configurable.ConfigurableUiComponentConfig;
import com.taldezo.iam.flow.ui.application.configuration.configurable.InitialRestApiInvocationConfig;
import com.taldezo.iam.flow.ui.infrastructure.settings.annotation.UiForStep;
import com.taldezo.iam.flow.ui.infrastructure.settings.annotation.UiForSteps;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * User interface configuration for a configurable authentication flow step.
 */
@Plugin(
        description = "User interface configuration for a configurable authentication flow step.",
        displayName = "Custom Configuration-based Authentication UI"
)
@UiForSteps({
        // Both entries are listed, so this UI is declared for step configurations of
        // authentication flows and of authorization flows alike.
        @UiForStep(StepConfigForAuthenticationFlows.class),
        @UiForStep(StepConfigForAuthorizationFlows.class)
})
@NoArgsConstructor
public final class ConfigurableAuthenticationStepUiConfig
        extends ConfigurableStepUiConfig
        implements AuthenticationStepUiConfig {

    // Putting Lombok's Builder on this constructor makes the generated builder offer exactly these
    // five parameters, which are the superclass's values.
    @Builder
    public ConfigurableAuthenticationStepUiConfig(
            String pageId, StepIdConfig stepId,
            String stepAction,
            List<ConfigurableUiComponentConfig> uiElements,
            InitialRestApiInvocationConfig initialRestInvocation
    ) {

        // The values go to the superclass unchanged and in the same order, so the superclass holds
        // all state.
        super(pageId, stepId, stepAction, uiElements, initialRestInvocation);
    }
}
