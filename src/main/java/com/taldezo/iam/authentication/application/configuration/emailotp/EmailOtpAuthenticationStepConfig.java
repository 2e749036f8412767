package com.taldezo.iam.authentication.application.configuration.emailotp;

import com.taldezo.iam.flow.shared.application.configuration.emailotp.CommonEmailOtpCheckingStepConfig;
import com.taldezo.iam.flow.shared.domain.model.emailotp.EmailOtpCheckingStep;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.NoArgsConstructor;

/**
 * Email OTP step for authentication flows. All settings (email service, message provider,
 * recipient, OTP generation and checking) come from the common email OTP step config, whose logic
 * EmailOtpCheckingStepImpl is; EmailOtpAuthenticationModule provides them to it.
 */
@Plugin(description = "Configuration for an authentication flow step that sends an OTP by email and checks it."
                + " <p><b>Note:</b> Emails are neither confidential nor authentic."
                + " Therefore, this step must not be used for high-security applications.</p>",
        displayName = "Email OTP Authentication Step")
@Groups(openGroups = "Basic Settings",
        groupSequence = {"Basic Settings", "Security Settings", "Tags/Guards", "Flow Control", "Advanced Settings"})
@NextActions(EmailOtpCheckingStep.EmailOtpStepActions.class)
@NoArgsConstructor
public class EmailOtpAuthenticationStepConfig extends CommonEmailOtpCheckingStepConfig
        implements StepConfigForAuthenticationFlows {
}
