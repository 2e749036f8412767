/*
 * Configures the UI of the Airlock 2FA user factor authentication step. It holds a required step
 * reference and a switch for an app approval link shown with the Online QR Code factor. The
 * UiForStep annotation ties it to Airlock2FAUserFactorAuthenticationStepConfig, and getStepId
 * turns the configured reference into the StepId required by AuthenticationStepUiConfig.
 */
package com.taldezo.iam.login.rest.application.configuration.ui.authentication;

import com.taldezo.iam.authentication.application.configuration.airlock2fa.Airlock2FAUserFactorAuthenticationStepConfig;
import com.taldezo.iam.authentication.application.configuration.ui.AuthenticationStepUiConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.flow.ui.infrastructure.settings.annotation.UiForStep;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Plugin(
        displayName = "Airlock 2FA Authentication UI",
        description = "User interface configuration for \"Airlock 2FA Authentication Step\" authentication flow step."
)
@UiForStep(Airlock2FAUserFactorAuthenticationStepConfig.class)
@Builder
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
@AllArgsConstructor
public class Airlock2FAUserFactorAuthenticationStepUiConfig implements AuthenticationStepUiConfig {

    /**
     * The property is marked non-optional because getStepId calls getId on it unguarded, and a
     * null value there throws a NullPointerException.
     */
    @PluginProperty(
            displayName = "Step ID",
            description = "The ID of the step to which this user interface is referring.",
            optional = false
    )
    StepIdConfig stepId;

    /**
     * Unlike the activation configs' text, this description contains embedded newline characters.
     * The field itself defaults to false when built without a value, because only the annotation
     * states "true". Lombok exposes it as isShowAppApprovalLink.
     */
    @Getter
    @BooleanProperty(
            optional = true,
            defaultValue = "true",
            description = "If enabled, when authenticating using the Online QR Code factor, an app device link is displayed below the\n" +
                    "QR code. The user may then click the link to approve the authentication in the mobile app instead of\n" +
                    "scanning the QR code. This is useful when users authenticate on their mobile devices and thus cannot scan\n" +
                    "the displayed QR code.\n"
    )
    boolean showAppApprovalLink;

    @Override
    public StepId getStepId() {
        return stepId.getId();
    }
}
