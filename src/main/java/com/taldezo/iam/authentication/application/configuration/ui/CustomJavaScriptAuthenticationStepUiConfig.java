/*
 * Declares the plugin configuration for a custom JavaScript UI of a step in authentication or
 * authorization flows, reachable under the ext path given in the Javadoc. It adds no fields or
 * logic of its own: the constructor passes its values to CustomJavaScriptStepUiConfig, and
 * implementing AuthenticationStepUiConfig marks it as an authentication step UI.
 */
package com.taldezo.iam.authentication.application.configuration.ui;

import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthorizationFlows;
import com.taldezo.iam.flow.ui.application.configuration.configurable.CustomJavaScriptStepUiConfig;
import com.taldezo.iam.flow.ui.infrastructure.settings.annotation.UiForStep;
import com.taldezo.iam.flow.ui.infrastructure.settings.annotation.UiForSteps;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * User interface configuration for a custom JavaScript authentication flow step.
 * <p>
 * The step is accessible by the following URI:
 * <tt>/&lt;loginapp-uri&gt;/ui/app/auth/flow/&lt;FLOW_ID&gt;/ext/&lt;ID&gt;</tt>
 */
@Plugin(
        description = "<p>" +
                "User interface configuration for a custom JavaScript authentication flow step." +
                "</p>" +
                "\n" +
                "<p>" +
                "The step is accessible by the following URI:\n" +
                "<tt>/&lt;loginapp-uri&gt;/ui/app/auth/flow/&lt;FLOW_ID&gt;/ext/&lt;ID&gt;</tt>" +
                "</p>",
        displayName = "Custom JavaScript-based Authentication UI"
)
@UiForSteps({
        // Both entries are listed, so this UI is declared for step configurations of
        // authentication flows and of authorization flows alike.
        @UiForStep(StepConfigForAuthenticationFlows.class),
        @UiForStep(StepConfigForAuthorizationFlows.class)
})
@NoArgsConstructor
public final class CustomJavaScriptAuthenticationStepUiConfig
        extends CustomJavaScriptStepUiConfig
        implements AuthenticationStepUiConfig {

    // The builder takes only page ID, step ID and step action; unlike the configurable variant
    // there are no UI elements or initial REST invocation.
    @Builder
    public CustomJavaScriptAuthenticationStepUiConfig(String pageId, StepIdConfig stepId, String stepAction) {

        // All three values go to the superclass unchanged and in the same order, so the superclass
        // holds all state.
        super(pageId, stepId, stepAction);
    }
}
