/*
 * Configures the Cronto device activation step and marks it usable in both authentication and
 * self-service flows through the two step-config interfaces. @NextActions links it to
 * CrontoActivationStep's action set and @Groups fixes the order of the property groups, opening
 * Basic Settings first. It extends AbstractInteractiveFlowStepConfig directly rather than
 * CommonCrontoCheckingStepConfig, so it carries no retry limit. The builder constructor forwards
 * the ten generic step settings to the superclass and stores the handler, authentication method id
 * and strong-authentication tag.
 */
package com.taldezo.iam.flow.shared.application.configuration.cronto;

import com.taldezo.iam.core.misc.authen.TooManyAuthenticationAttemptsLockReason;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.api.domain.model.tag.TagName;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoActivationStep;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForSelfServiceFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Configuration of the Cronto Activation authentication/self-service flow step.
 */
@Plugin(description = "Configuration for a Cronto activation flow step.", displayName = "Cronto Activation Step")
@PluginLicenseRestriction(moduleAffiliation = "Cronto")
@NextActions(CrontoActivationStep.CrontoActivationStepActions.class)
@Groups(
    openGroups = "Basic Settings",
    groupSequence = {
        "Basic Settings", "Tags/Guards", "Flow Control", "Advanced Settings"
    }
)
@Getter
public class CrontoActivationStepConfig extends AbstractInteractiveFlowStepConfig
    implements StepConfigForAuthenticationFlows, StepConfigForSelfServiceFlows {

    // Required handler resolved through the same "globalCrontoSettings" reference that the Cronto
    // checking steps and the activation condition use.
    @PluginProperty(
        description = "Plugin to handle all Cronto-specific actions.",
        globalPluginReference = "globalCrontoSettings",
        optional = false
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private CrontoHandler crontoHandler;

    // Its default "CRONTO" equals the checking steps' default, so unless one of them is changed
    // both use the same identifier for failed attempts; the length is capped by
    // MAX_AUTH_METHOD_LENGTH.
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @StringProperty(
        description = "The identifier of the authentication method for this step. Since the authentication method is also the "
            +
            "identifier for failed login attempts for this step, distinct identifiers must be chosen if multiple instances " +
            "of the same step type are used to check different credentials (e.g., two password step instances check two " +
            "different passwords)." +
            "<p>Example: a system tracks two passwords per user. Password 1 is used in flow A, password 2 in flow B. " +
            "These two steps must have distinct 'Authentication Method Ids', e.g. PASSWORD1 and PASSWORD2.</p>" +
            "If only one identifier (e.g. \"PASSWORD\") is used, this may allow brute force attacks on the password as follows. " +
            "Assuming an attacker knows the user's password 1, they get an unlimited number of attempts on flow B, " +
            "as the 'PASSWORD' counter can repeatedly be reset to 0 by performing a successful login on flow A." +
            "<p>To prevent such attacks, use two different counters by setting the authentication methods, for example, " +
            "to PASSWORD1 and PASSWORD2, respectively.</p>",
        defaultValue = "CRONTO",
        maxLength = TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH,
        displayName = "Authentication Method ID",
        optional = true
    )
    private String authenticationMethodId;

    // May be null; on-screen activation also needs the handler's "Enable On-Screen Activation"
    // property, so setting this tag alone is not enough.
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @PluginProperty(
        description = "<p>If configured, this tag indicates strong authentication (typically two factors) and thus enables " +
            "Cronto on-screen activation. " +
            "The configured tag has to be obtained by an authentication step. In addition, the property \"Enable On-Screen Activation\" " +
            "on the Cronto Handler must be enabled and all described conditions of the property must be fulfilled. " +
            "This feature is typically used for migration use cases.</p>" +
            "<p>For security reasons, it is important to configure a strong authentication tag.</p>",
        optional = true
    )
    private TagConfig strongAuthenticationTag;

    // Leaves all three Cronto fields null.
    public CrontoActivationStepConfig() {
    }

    // Lombok generates a builder with one setter per parameter, covering the superclass settings
    // too; a property not set on the builder arrives as null or false, so an unset
    // authenticationMethodId is null, not "CRONTO".
    @Builder
    protected CrontoActivationStepConfig(
        final FlowConditionConfig skipCondition,
        final FlowConditionConfig preCondition,
        final boolean requiresActivation,
        final List<TagConfig> tagsOnSuccess,
        @Nullable final StepIdConfig stepId,
        final List<InteractiveGotoTargetConfig> interactiveGotoTargets,
        final List<DynamicStepActivationConfig> dynamicStepActivations,
        final Map<String, StepIdConfig> onFailureGotos,
        final List<ValueMapProviderConfig> customResponseAttributes,
        final List<ValueMapProviderConfig> customFailureResponseAttributes,
        final CrontoHandler crontoHandler,
        final String authenticationMethodId,
        final TagConfig strongAuthenticationTag
    ) {
        // Generic settings go to the superclass first, as Java requires, before the Cronto fields
        // are assigned.
        super(
            skipCondition,
            preCondition,
            requiresActivation,
            tagsOnSuccess,
            stepId,
            interactiveGotoTargets,
            dynamicStepActivations,
            onFailureGotos,
            customResponseAttributes,
            customFailureResponseAttributes
        );
        // No null checks, so a missing handler is accepted here despite optional = false.
        this.crontoHandler = crontoHandler;
        this.authenticationMethodId = authenticationMethodId;
        this.strongAuthenticationTag = strongAuthenticationTag;
    }

    public Optional<TagName> getStrongAuthTagName() {
        // Same mapping as the activation condition: a null tag or a null name gives an empty
        // Optional, otherwise the tag's name.
        return Optional.ofNullable(strongAuthenticationTag).map(TagConfig::name);
    }
}
