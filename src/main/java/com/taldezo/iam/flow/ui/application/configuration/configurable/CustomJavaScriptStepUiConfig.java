/*
 * Abstract base for step UIs written in custom JavaScript, holding only the page ID, the
 * referenced step and an optional action filter; unlike the configurable base it carries no
 * elements or REST call. Its StepUiConfig methods convert the stored values for UI lookup.
 */
package com.taldezo.iam.flow.ui.application.configuration.configurable;

import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.flow.ui.application.configuration.StepUiConfig;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.Optional;

/**
 * Base of the step UIs implemented in custom JavaScript. The UI serves the page under
 * {@code ext/<pageId>} of the flow's UI route.
 */
@NoArgsConstructor
@AllArgsConstructor
public abstract class CustomJavaScriptStepUiConfig implements StepUiConfig {

    /**
     * One or more letters, digits, underscores or hyphens, such as login_v2, so the ID forms
     * exactly one segment of ext/<pageId>.
     */
    @Getter
    @StringProperty(
            displayName = "ID",
            description = "The ID of the page, used as last segment of the page URI.",
            optional = false,
            validationRegex = "[a-zA-Z0-9_-]+")
    private String pageId;

    @PluginProperty(
            displayName = "Step ID",
            description = "The ID of the step to which this user interface is referring.",
            optional = false)
    private StepIdConfig stepId;

    @StringProperty(
            displayName = "Step Action",
            description = "If set, this user interface is only used when the step requires this action (e.g. PASSWORD_REQUIRED). "
                    + "Otherwise it is used for all actions of the step.",
            optional = true)
    private String stepAction;

    @Override
    public StepId getStepId() {
        return stepId.getId();
    }

    /**
     * A null stepAction gives empty and the UI matches every action of the step; a set string is
     * used as the action's name as it stands.
     */
    @Override
    public Optional<StepAction> getRequiredStepAction() {
        // Matched by name against the step's action, so a name-only action is enough.
        return Optional.ofNullable(stepAction).map(name -> () -> name);
    }
}
