/*
 * UI configuration for a public self-service step that is rendered by custom JavaScript. Like the
 * configurable variant, it keeps no state of its own and only marks the superclass configuration
 * as a PublicSelfServiceStepUiConfig.
 */
package com.taldezo.iam.publicselfservice.application.configuration.ui;

import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForPublicSelfServiceFlows;
import com.taldezo.iam.flow.ui.application.configuration.configurable.CustomJavaScriptStepUiConfig;
import com.taldezo.iam.flow.ui.infrastructure.settings.annotation.UiForStep;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        displayName = "Custom JavaScript-based Public Self-Service UI",
        description =
                "<p>User interface configuration for a custom JavaScript public self-service flow step.</p>"
                        + "\n<p>The step is accessible by the following URI:"
                        + "\n<tt>/&lt;loginapp-uri&gt;/ui/app/self-service/flow/default/ext/&lt;ID&gt;</tt></p>")
@UiForStep(StepConfigForPublicSelfServiceFlows.class)
@NoArgsConstructor
public final class CustomJavaScriptPublicSelfServiceStepUiConfig extends CustomJavaScriptStepUiConfig
        implements PublicSelfServiceStepUiConfig {

    /**
     * Builder target that takes only the page id, step reference and action, and passes each
     * unchanged to CustomJavaScriptStepUiConfig; unlike the configurable variant, it has no UI
     * element list.
     */
    @Builder
    public CustomJavaScriptPublicSelfServiceStepUiConfig(String pageId, StepIdConfig stepId, String stepAction) {
        super(pageId, stepId, stepAction);
    }

}
