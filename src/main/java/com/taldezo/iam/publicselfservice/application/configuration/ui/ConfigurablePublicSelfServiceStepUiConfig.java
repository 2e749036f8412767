/*
 * UI configuration for a configurable step in a public self-service flow. It adds no state or
 * behaviour of its own. The builder constructor hands the page id, step reference, action, UI
 * elements and initial REST call straight to ConfigurableStepUiConfig. Implementing
 * PublicSelfServiceStepUiConfig marks the result as usable for public self-service steps.
 */
package com.taldezo.iam.publicselfservice.application.configuration.ui;

import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForPublicSelfServiceFlows;
import com.taldezo.iam.flow.ui.application.configuration.configurable.ConfigurableStepUiConfig;
import com.taldezo.iam.flow.ui.application.configuration.configurable.ConfigurableUiComponentConfig;
import com.taldezo.iam.flow.ui.application.configuration.configurable.InitialRestApiInvocationConfig;
import com.taldezo.iam.flow.ui.infrastructure.settings.annotation.UiForStep;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

@Plugin(
        displayName = "Custom Configuration-based Public Self-Service UI",
        description =
                "<p>User interface configuration for a configurable public self-service flow step.</p>"
                        + "\n<p>The step is accessible by the following URI:"
                        + "\n<tt>/&lt;loginapp-uri&gt;/ui/app/self-service/flow/default/ext/&lt;ID&gt;</tt></p>")
@UiForStep(StepConfigForPublicSelfServiceFlows.class)
@NoArgsConstructor
public final class ConfigurablePublicSelfServiceStepUiConfig extends ConfigurableStepUiConfig
        implements PublicSelfServiceStepUiConfig {

    @Builder
    public ConfigurablePublicSelfServiceStepUiConfig(
            String pageId,
            StepIdConfig stepId,
            String stepAction,
            @Singular List<ConfigurableUiComponentConfig> uiElements,
            InitialRestApiInvocationConfig initialRestInvocation) {
        super(pageId, stepId, stepAction, uiElements, initialRestInvocation);
    }

}
