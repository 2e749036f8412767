package com.taldezo.iam.authentication.application.configuration.vasco;

import com.taldezo.iam.flow.shared.application.configuration.vasco.CommonVascoOtpCheckingStepConfig;
import com.taldezo.iam.flow.shared.domain.model.vasco.VascoOtpCheckingStep;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.NoArgsConstructor;

/**
 * Vasco OTP step for authentication flows. The handler, token data provider and authentication
 * method ID come from the common Vasco OTP step config, whose logic VascoOtpCheckingStepImpl is;
 * VascoOtpAuthenticationStepModule builds the token verifier from them.
 */
@Plugin(description = "Configuration for an authentication flow step that checks a Vasco OTP.",
        displayName = "Vasco OTP Authentication Step")
@PluginLicenseRestriction(moduleAffiliation = "Digipass")
@Groups(openGroups = "Basic Settings",
        groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control", "Advanced Settings"})
@NextActions(VascoOtpCheckingStep.VascoOtpStepActions.class)
@NoArgsConstructor
public class VascoOtpAuthStepConfig extends CommonVascoOtpCheckingStepConfig
        implements StepConfigForAuthenticationFlows {
}
