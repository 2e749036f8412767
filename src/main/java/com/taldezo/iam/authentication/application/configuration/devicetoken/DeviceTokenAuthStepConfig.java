/*
 * Holds the settings for a device token verification step in authentication flows: the device
 * token settings, an authentication method identifier and a flag for failing at challenge
 * retrieval. It extends the shared interactive step configuration and hands it the common
 * flow-control options, such as conditions, tags, goto targets, failure gotos and response
 * attributes, through the superclass constructor. Instances come from either of two paths. The
 * Lombok no-argument constructor leaves the fields at Java defaults, while the generated builder
 * sets every field at once. The plugin annotations attach display metadata and place each property
 * in one of the four sequenced groups, with Basic Settings listed under openGroups.
 */
package com.taldezo.iam.authentication.application.configuration.devicetoken;

import com.taldezo.iam.core.misc.authen.TooManyAuthenticationAttemptsLockReason;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.application.configuration.devicetoken.DeviceTokenSettings;
import com.taldezo.iam.flow.shared.domain.model.devicetoken.DeviceTokenVerificationStep;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.Map;

/**
 * Configuration for a {@link DeviceTokenVerificationStep} flow step.
 */
@Plugin(
        displayName = "Device Token Authentication Step",
        description = "Configuration for a device token flow step."
)
@PluginLicenseRestriction(moduleAffiliation = "DeviceToken")
@Groups(
        openGroups = "Basic Settings",
        groupSequence = {
                "Basic Settings",
                "Tags/Guards",
                "Flow Control",
                "Advanced Settings"
        }
)
@Getter
@NoArgsConstructor
@NextActions(DeviceTokenVerificationStep.DeviceTokenVerificationStepActions.class)
public class DeviceTokenAuthStepConfig
        extends AbstractInteractiveFlowStepConfig
        implements StepConfigForAuthenticationFlows {

    // Marked non-optional and placed in the Basic Settings group, but neither constructor checks
    // it, so it can still be null on an instance.
    @PluginProperty(
            description = "Device token settings used for this step.",
            optional = false
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private DeviceTokenSettings deviceTokenSettings;

    // The constructor copies this value unchanged, so a builder that never sets it leaves the
    // field null, and this class does not apply the annotation's DEVICE_TOKEN default. The length
    // cap comes from the lock reason's MAX_AUTH_METHOD_LENGTH, so changing that constant changes
    // what this property accepts.
    @StringProperty(
            displayName = "Authentication Method ID",
            description = "The identifier of the authentication method for this step. " +
                    "Since the authentication method is also the identifier for failed login attempts for this step, " +
                    "distinct identifiers must be chosen if multiple instances of the same step type are used to " +
                    "check different credentials (e.g., two password step instances check two different passwords)." +
                    "<p>" +
                    "Example: a system tracks two passwords per user. Password 1 is used in flow A, password 2 in flow B. " +
                    "These two steps must have distinct 'Authentication Method Ids', e.g. PASSWORD1 and PASSWORD2." +
                    "</p>" +
                    "If only one identifier (e.g. \"PASSWORD\") is used, this may allow brute force attacks on the password" +
                    " as follows." +
                    " Assuming an attacker knows the user's password 1, they get an unlimited number of" +
                    " attempts on flow B, as the 'PASSWORD' counter can repeatedly be reset to 0 by performing a" +
                    " successful login on flow A." +
                    "<p>" +
                    "To prevent such attacks, use two different counters by setting the authentication methods, for example, to PASSWORD1 and PASSWORD2, respectively." +
                    "</p>",
            defaultValue = "DEVICE_TOKEN",
            maxLength = TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH,
            optional = true
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String authenticationMethodId;

    // Because this is a primitive, both the no-argument constructor and a builder that omits it
    // produce false, which matches the declared default.
    @BooleanProperty(
            description = "Always fail during challenge retrieval if the device token does not exist for the provided ID." +
                    " This behavior can be used to e.g. test if a device token exists on the IAM while the user" +
                    " is not yet identified." +
                    " Failures during challenge retrieve with unidentified users will not increase failed login attempts." +
                    " This will break the device ID enumeration protection property of this step.",
            defaultValue = "false",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean failOnChallengeRetrieve;

    // Lombok generates the builder from this constructor. The Singular annotation adds a
    // tagOnSuccess method that appends one tag at a time, next to a tagsOnSuccess method for whole
    // collections. With Singular, an unset tag list arrives as an empty list instead of null. The
    // other lists and the map have no Singular, so they stay null when unset. stepId is explicitly
    // nullable.
    @Builder
    protected DeviceTokenAuthStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition,
            boolean requiresActivation, @Singular("tagOnSuccess") List<TagConfig> tagsOnSuccess,
            @Nullable StepIdConfig stepId,
            List<InteractiveGotoTargetConfig> interactiveGotoTargets,
            List<DynamicStepActivationConfig> dynamicStepActivations, Map<String, StepIdConfig> onFailureGotos,
            List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes, DeviceTokenSettings deviceTokenSettings,
            String authenticationMethodId, boolean failOnChallengeRetrieve) {
        // The first ten parameters go to the superclass in its parameter order, and only the last
        // three belong to this step type.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
                dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
        // The three step-specific values are assigned directly, with no validation or defaulting,
        // so this class enforces neither the length limit nor the non-optional markers above.
        this.deviceTokenSettings = deviceTokenSettings;
        this.authenticationMethodId = authenticationMethodId;
        this.failOnChallengeRetrieve = failOnChallengeRetrieve;
    }
}
