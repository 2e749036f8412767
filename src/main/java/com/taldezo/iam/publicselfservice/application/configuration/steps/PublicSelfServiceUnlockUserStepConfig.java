/*
 * Holds the settings for a non-interactive public self-service step that unlocks a user, adding
 * two plugin properties to the common flow-step settings inherited from AbstractFlowStepConfig.
 * Instances come from the Lombok no-argument constructor or from the builder on the protected
 * constructor. The protected constructor passes the shared flow fields to the superclass and
 * stores the two unlock-specific fields itself. Lombok generates getters for both fields, and the
 * class contains no unlock logic of its own.
 */
package com.taldezo.iam.publicselfservice.application.configuration.steps;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.NonInteractiveStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForPublicSelfServiceFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.Map;

/**
 * These annotations set the label and HTML help text shown for the step and order its property
 * groups, with "Basic Settings" open by default. They also make the step available only under the
 * "UnlockSelfService" module licence.
 */
@Plugin(
        description = "<p>This step unlocks a user in the following cases:</p>"
                + "<ul>"
                + "<li>No 'Max Number of Unlocks' limit is configured in the 'Public Self-Service Flow Settings' configuration</li>"
                + "<li>The 'Max Number of Unlocks' limit configured in the 'Public Self-Service Flow Settings' has not yet been exceeded by the current user.</li>"
                + "</ul>"
                + "<p>Note that in general, locked users are not allowed to perform a public self-service, unless custom restrictions are configured to allow public self-services for certain locked users (see Locked User Restriction). If this step is performed by a locked user, his failed logins for the configured authentication methods are reset. Otherwise, the failed logins are not reset.</p>"
                + "<p><b>Security Notice 1:</b> This step should be the last step in the flow and must always come <em>after</em> at least one credential check step (e.g. email OTP). Precondition tags can help ensuring that only users that successfully completed a previous step are unlocked.</p>"
                + "<p><b>Security Notice 2:</b> Automatically unlocking users can have unexpected security implications. "
                + "Unlocking users that are locked for <em>any reason other than too many failed password attempts</em> is potentially a security risk, as it might allow brute-force attacks on the second authentication factor.</p> "
                + "<p><b>Security Notice 3:</b> If users are unlocked with proof of only one verified factor, the number of unlocks must be limited in the 'Public Self-Service Flow Settings' plugin configuration. "
                + "Otherwise bruteforce attacks on one factor are possible, lowering the security of a two login-factor setup to a similar one as a one-factor setup.</p>",
        displayName = PublicSelfServiceUnlockUserStepConfig.UNLOCK_USER_STEP_DISPLAY_NAME
)
@Groups(
        openGroups = "Basic Settings",
        groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control"}
)
@PluginLicenseRestriction(moduleAffiliation = "UnlockSelfService")
@Getter
@NoArgsConstructor
public class PublicSelfServiceUnlockUserStepConfig extends AbstractFlowStepConfig implements NonInteractiveStepConfig, StepConfigForPublicSelfServiceFlows {

    // Annotation attributes must be compile-time constants, so the @Plugin displayName refers to
    // this constant. Other code can use the same constant to get the same label.
    public static final String UNLOCK_USER_STEP_DISPLAY_NAME = "Unlock User Step (Public Self-Service)";

    // The property's declared default is false, which matches the Java default a no-argument
    // instance starts with.
    @BooleanProperty(
            description = "Reset the failed login counters for the HTML Loginapp to zero on unlock.",
            defaultValue = "false",
            optional = true,
            displayName = "Reset Failed Logins (HTML Loginapp)"
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private boolean resetFailedLoginsForHtmlLoginapp;

    // The annotation declares "PASSWORD" as the default, but the field has no Java initializer. An
    // instance from the no-argument constructor, or from a builder call that never sets this list,
    // therefore holds null rather than that default.
    @StringListProperty(
            description = "Reset the failed login counters for specified authentication methods to zero on unlock. "
                    + "<b>Security Warning</b>: resetting counters for authentication methods other than \"PASSWORD\" might allow brute-forcing of the second authentication factor.",
            defaultValue = "PASSWORD",
            exampleElements = "PASSWORD",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private List<String> failedAttemptsCountersToReset;

    // @Builder on this constructor makes the builder's setters match these parameters.
    // @Singular("tagOnSuccess") adds a tagOnSuccess(...) method that collects tags one at a time
    // and builds an empty list when none are added. stepId may be null.
    @Builder
    protected PublicSelfServiceUnlockUserStepConfig(
            FlowConditionConfig skipCondition,
            FlowConditionConfig preCondition,
            boolean requiresActivation,
            @Singular("tagOnSuccess") List<TagConfig> tagsOnSuccess,
            @Nullable StepIdConfig stepId,
            Map<String, StepIdConfig> onFailureGotos,
            List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes,
            boolean resetFailedLoginsForHtmlLoginapp,
            List<String> failedAttemptsCountersToReset
    ) {
        // Java requires the superclass call first, and the eight shared arguments must stay in the
        // order the parent constructor declares.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
        this.resetFailedLoginsForHtmlLoginapp = resetFailedLoginsForHtmlLoginapp;
        // The list reference is kept exactly as passed, so later changes made through the caller's
        // list show up in this config.
        this.failedAttemptsCountersToReset = failedAttemptsCountersToReset;
    }
}
