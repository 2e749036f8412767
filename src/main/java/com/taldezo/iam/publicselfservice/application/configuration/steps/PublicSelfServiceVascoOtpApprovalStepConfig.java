package com.taldezo.iam.publicselfservice.application.configuration.steps;

import com.taldezo.iam.flow.shared.application.configuration.vasco.CommonVascoOtpCheckingStepConfig;
import com.taldezo.iam.flow.shared.domain.model.vasco.VascoOtpCheckingStep;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForPublicSelfServiceFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.NoArgsConstructor;

/**
 * Vasco OTP approval step for public self-service flows. All settings live in the common Vasco OTP
 * step config, whose logic VascoOtpCheckingStepImpl is; PublicSelfServiceVascoOtpApprovalStepModule
 * builds the token verifier from them.
 */
@Plugin(
        displayName = "Public Self-Service Vasco OTP Approval Step",
        description = "Configuration for a Vasco OTP public self-service approval flow step."
                + "<p>Note that unlike identity verification steps, approval steps require an existing user and cannot prevent username enumeration (no stealth mode). It is therefore important that approval steps are only used <em>after</em> an identity verification step.</p>"
)
@PluginLicenseRestriction(moduleAffiliation = "Digipass")
@Groups(openGroups = "Basic Settings",
        groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control", "Advanced Settings"})
@NextActions(VascoOtpCheckingStep.VascoOtpStepActions.class)
@NoArgsConstructor
public class PublicSelfServiceVascoOtpApprovalStepConfig extends CommonVascoOtpCheckingStepConfig
        implements StepConfigForPublicSelfServiceFlows {
}
