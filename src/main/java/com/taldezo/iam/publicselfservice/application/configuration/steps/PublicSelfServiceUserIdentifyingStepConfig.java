/*
 * Configuration plugin for a public self-service step that identifies the user by username; its
 * only property is an optional CAPTCHA, and everything else comes from
 * AbstractInteractiveFlowStepConfig. That property sits in "Basic Settings", the first group of
 * groupSequence and the group named in openGroups. @NextActions declares the user-identifying step
 * actions as the outcomes. There is no Lombok @Getter on this class, so the CAPTCHA getter is
 * written by hand.
 */
package com.taldezo.iam.publicselfservice.application.configuration.steps;

import com.taldezo.iam.authentication.api.domain.model.step.UserIdentifyingStep;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.shared.api.application.configuration.captcha.CaptchaProviderConfig;
import com.taldezo.iam.flow.shared.application.configuration.captcha.CaptchaStepConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForPublicSelfServiceFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.NoArgsConstructor;

/**
 * Identifies the user of a public self-service flow by username. The logic is
 * PublicSelfServiceUserIdentifyingStep, which also checks the public self-service restrictions.
 */
@Plugin(displayName = "Public Self-Service User Identification Step",
        description = "<p>Configuration for a public self-service flow step that identifies the user by username.</p>"
                + "<p>The configured public self-service restrictions are checked for the identified user.</p>")
@NextActions(UserIdentifyingStep.UserIdentifyingStepAction.class)
@Groups(openGroups = {"Basic Settings"},
        groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control"})
@NoArgsConstructor
public final class PublicSelfServiceUserIdentifyingStepConfig extends AbstractInteractiveFlowStepConfig
        implements StepConfigForPublicSelfServiceFlows, CaptchaStepConfig {

    // Optional, and null means no CAPTCHA challenge is added for this step.
    @GroupProperty(groupIdentifier = "Basic Settings")
    @PluginProperty(displayName = "CAPTCHA",
            description = "If a CAPTCHA is configured, a CAPTCHA challenge will be added to: "
                    + "<ul><li>the response of the flow selecting request (when this step is the first interactive step in a flow). "
                    + "</li><li>the step response immediately preceding the protected step (when this step is not the first interactive step in a flow). "
                    + "</li></ul>To complete this step and proceed with the flow, the CAPTCHA must be solved successfully.",
            optional = true)
    private CaptchaProviderConfig captchaProvider;

    // @Override means a supertype declares this getter. It returns the field as configured, null
    // included, with no default provider put in its place.
    @Override
    public CaptchaProviderConfig getCaptchaProvider() {
        // Returns the configured object itself rather than a copy.
        return captchaProvider;
    }
}
