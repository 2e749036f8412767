/*
 * Configures an interactive OAuth 2.0 SSO step for authentication flows. Class annotations
 * register it as a plugin with a display name, a license module, property groups and the follow-up
 * actions its step may produce. Lombok generates the getters and the no-argument constructor that
 * the plugin framework fills. A private builder constructor forwards the common step settings to
 * AbstractInteractiveFlowStepConfig and sets the three properties of this step: the provider
 * identifier, the message ID and the authentication method ID.
 */
package com.taldezo.iam.oauth2.application.configuration;

import com.taldezo.iam.core.misc.authen.TooManyAuthenticationAttemptsLockReason;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.step.acknowledgemessage.AcknowledgeMessageStep;
import com.taldezo.iam.flow.shared.domain.model.step.oauth2.OAuth2AuthorizationVerifyingFlowStep;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

/**
 * Represents the configuration of an OAuth 2.0 SSO Step.
 */
@Plugin(
        description = "SSO step using OAuth 2.0. This step starts an OAuth 2.0 flow to identify "
                + "the user and awards tags to this user.",
        displayName = OAuth2SsoStepConfig.OAUTH_SSO_STEP)
@PluginLicenseRestriction(moduleAffiliation = "OAuthClient")
@Groups(
        openGroups = {"Basic Settings", OAuth2SsoStepConfig.AUTOMATED_ACCOUNT_REGISTRATION},
        groupSequence = {"Basic Settings", OAuth2SsoStepConfig.AUTOMATED_ACCOUNT_REGISTRATION, "Tags/Guards", "Flow Control", "Advanced Settings"})
@NextActions({OAuth2AuthorizationVerifyingFlowStep.OAuth2AuthorizationVerifyingFlowStepAction.class,
        AcknowledgeMessageStep.AcknowledgeMessageStepActions.class})
@Getter
@NoArgsConstructor
public final class OAuth2SsoStepConfig
        extends AbstractInteractiveFlowStepConfig
        implements StepConfigForAuthenticationFlows {

    // Public so that the @Plugin annotation, and any other code, can refer to the step's display
    // name.
    public static final String OAUTH_SSO_STEP = "OAuth 2.0 SSO Step";

    // Package-private because this one constant names the registration group in @Groups (both as
    // an open group and in the sequence) and in the group of messageId. A change here therefore
    // affects all three places.
    static final String AUTOMATED_ACCOUNT_REGISTRATION = "Automated Account Registration";

    // Identifies which flow client settings this step uses. According to the description, a
    // settings configuration with the same identifier must exist below the Loginapp.
    @PluginProperty(displayName = PROVIDER_IDENTIFIER_DISPLAY_NAME,
            description = "The provider id of the flow based client settings to identify the OAuth 2.0 Authorization Server or "
                    + "OpenID Provider.<br>An OAuth 2.0/OIDC Flow Client Settings configuration must be present below the Loginapp "
                    + "referencing the same Provider Identifier.",
            optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private OAuth2ProviderIdentifierConfig providerId;
    // Kept private, and separate from the public constant of the same value in
    // OAuth2SsoFlowClientSettingsBase, so changing one does not change the other.
    private static final String PROVIDER_IDENTIFIER_DISPLAY_NAME = "Provider Identifier";

    // Optional, with its default declared in the annotation. The builder constructor stores
    // whatever it is given, so a built instance has null here unless a value is passed in.
    @StringProperty(description = """
            <p>If no user could be identified, the client will receive this ID as an additional attribute inside the flow response \
            under the key <tt>messageId</tt>.</p> \
            <p>In the Loginapp UI, the ID serves as a translation key. It can be used to display a confirmation page \
            that asks the user whether a new account should be automatically created based on the \
            information received from the OAuth 2.0 provider.</p>""",
            displayName = "Message ID",
            optional = true,
            defaultValue = "automated-account-registration-confirmation")
    @GroupProperty(groupIdentifier = AUTOMATED_ACCOUNT_REGISTRATION)
    private String messageId;

    // Limited in length by TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH, because
    // the value also keys the failed-attempt counter. Steps that check different credentials need
    // distinct values so that their counters stay separate.
    @StringProperty(
            description = "The identifier of the authentication method for this step. Since the authentication method is also the identifier for failed login attempts"
                    + " for this step, distinct identifiers must be chosen if multiple instances of the same step type are used to check different credentials"
                    + " (e.g., two password step instances check two different passwords).<p>Example: a system tracks two passwords per user. Password 1 is used in flow A,"
                    + " password 2 in flow B. These two steps must have distinct 'Authentication Method Ids', e.g. PASSWORD1 and PASSWORD2."
                    + "</p>If only one identifier (e.g. \"PASSWORD\") is used, this may allow brute force attacks on the password as follows. Assuming an attacker knows the"
                    + " user's password 1, they get an unlimited number of attempts on flow B, as the 'PASSWORD' counter can repeatedly be reset to 0 by performing a successful"
                    + " login on flow A.<p>To prevent such attacks, use two different counters by setting the authentication methods, for example, to PASSWORD1 and PASSWORD2,"
                    + " respectively.</p>",
            displayName = "Authentication Method ID",
            defaultValue = "OAUTH2",
            maxLength = TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH,
            optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String authenticationMethodId;

    // Lombok's @Singular("tagOnSuccess") gives the builder a tagOnSuccess method that adds one tag
    // and a tagsOnSuccess method that adds many. stepId may be null.
    @Builder
    private OAuth2SsoStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition,
            boolean requiresActivation, @Singular("tagOnSuccess") List<TagConfig> tagsOnSuccess, @Nullable StepIdConfig stepId,
            List<InteractiveGotoTargetConfig> interactiveGotoTargets,
            List<DynamicStepActivationConfig> dynamicStepActivations, Map<String, StepIdConfig> onFailureGotos,
            List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes, OAuth2ProviderIdentifierConfig providerId,
            String messageId, String authenticationMethodId) {
        // The ten common step settings are passed positionally, so their order must match the
        // parent constructor's parameter order.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
                dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
        // The three values are assigned exactly as received, with no validation or defaults
        // applied here.
        this.providerId = providerId;
        this.messageId = messageId;
        this.authenticationMethodId = authenticationMethodId;
    }
}
