/*
 * Plugin configuration that attaches UI settings to the approval step config class named in
 * @UiForStep, for use in public self-service flows. The plugin framework fills the required stepId
 * and the optional showAppApprovalLink flag from the annotated properties. getStepId then unwraps
 * the configured step reference for callers that work through PublicSelfServiceStepUiConfig.
 */
package com.taldezo.iam.publicselfservice.application.configuration.ui;

import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.flow.ui.infrastructure.settings.annotation.UiForStep;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.publicselfservice.application.configuration.steps.Airlock2FAPublicSelfServiceApprovalStepConfig;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(
        displayName = "Airlock 2FA Approval UI (Public Self-service)",
        description = "User interface configuration for \"Airlock 2FA Public Self-Service Approval Step\".")
@UiForStep(Airlock2FAPublicSelfServiceApprovalStepConfig.class)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class Airlock2FAPublicSelfServiceApprovalStepUiConfig implements PublicSelfServiceStepUiConfig {

    /**
     * Holds the configured step reference. Lombok generates no getter for this field, so callers
     * reach it only through getStepId.
     */
    @PluginProperty(description = "The ID of the step to which this user interface is referring.", displayName = "Step ID", optional = false)
    private StepIdConfig stepId;

    /**
     * The property default is true. This is the only field with a generated getter, which Lombok
     * names isShowAppApprovalLink because the field is a boolean.
     */
    @Getter
    @BooleanProperty(defaultValue = "true", optional = true, description =
            "If enabled, when approving an operation using the Online QR Code factor, an app device link is displayed below the\n"
            + "QR code. This link can be clicked to approve the operation in a mobile app (e.g. the Airlock 2FA app) instead of\n"
            + "scanning the QR code. This is useful when the self-service is used on a mobile device and the displayed QR code\n"
            + "cannot be scanned.")
    private boolean showAppApprovalLink;

    @Override
    public StepId getStepId() {
        // Unwraps the StepIdConfig into its StepId; if stepId was never set, this throws
        // NullPointerException.
        return stepId.getId();
    }

}
