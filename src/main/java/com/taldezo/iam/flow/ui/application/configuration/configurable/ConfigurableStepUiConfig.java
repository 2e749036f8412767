/*
 * Abstract base for step UIs assembled from configured elements: each holds the page ID that ends
 * the page URI, the step it serves and an optional action filter, the ordered elements and an
 * optional REST call to issue on display. The StepUiConfig methods turn the stored step ID config
 * and action string into domain values for UI lookup.
 */
package com.taldezo.iam.flow.ui.application.configuration.configurable;

import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.flow.ui.application.configuration.StepUiConfig;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Optional;

/**
 * Base of the step UIs built by the UI from configured UI elements. The UI serves the page under
 * {@code ext/<pageId>} of the flow's UI route.
 */
@NoArgsConstructor
@AllArgsConstructor
public abstract class ConfigurableStepUiConfig implements StepUiConfig {

    /**
     * The regex needs at least one character and allows only letters, digits, underscore and
     * hyphen, so my-page_1 passes while my page or a/b fails, keeping the ID a single URI segment.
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

    /**
     * minElements = 1 makes an empty element list invalid.
     */
    @Getter
    @PluginListProperty(
            displayName = "UI Elements",
            description = "The UI elements shown on the page, in the configured order.",
            optional = false,
            minElements = 1)
    private List<ConfigurableUiComponentConfig> uiElements;

    @PluginProperty(
            displayName = "Initial REST Invocation",
            description = "A REST call issued by the UI when the page is shown.",
            optional = true)
    private InitialRestApiInvocationConfig initialRestInvocation;

    @Override
    public StepId getStepId() {
        return stepId.getId();
    }

    /**
     * A null string gives empty, so the UI applies to every action; PASSWORD_REQUIRED yields an
     * action that reports just that name.
     */
    @Override
    public Optional<StepAction> getRequiredStepAction() {
        // Matched by name against the step's action, so a name-only action is enough.
        return Optional.ofNullable(stepAction).map(name -> () -> name);
    }

    /**
     * Wraps the nullable field so callers need no null check.
     */
    public Optional<InitialRestApiInvocationConfig> getInitialRestInvocation() {
        return Optional.ofNullable(initialRestInvocation);
    }
}
