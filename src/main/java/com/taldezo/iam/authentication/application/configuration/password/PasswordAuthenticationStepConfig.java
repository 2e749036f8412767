/*
 * Describes, as a plugin configuration, a flow step that checks a password for a user picked out
 * by an earlier step. Annotated fields name the password repository, an optional login password
 * policy, a red flag for a required password change, the authentication method identifier and an
 * optional key for sharing the password. The builder constructor passes the shared step settings
 * to the interactive-step superclass and stores the password-specific ones unchanged. The two
 * Optional getters turn unset or blank values into empty results for callers.
 */
package com.taldezo.iam.authentication.application.configuration.password;

import com.taldezo.iam.authentication.domain.model.password.PasswordAttributeName;
import com.taldezo.iam.authentication.domain.model.password.PasswordAuthenticationStep;
import com.taldezo.iam.common.application.configuration.password.repository.PasswordRepositoryConfig;
import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.authen.TooManyAuthenticationAttemptsLockReason;
import com.taldezo.iam.core.misc.impl.authen.NullPasswordPolicy;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.redflag.RedFlagConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import org.apache.commons.lang3.StringUtils;

/**
 * The display name reuses the public constant below, the allowed next actions come from
 * PasswordStepActions, and groupSequence sets the order of the four property groups, with only
 * Basic Settings open.
 */
@Plugin(displayName = PasswordAuthenticationStepConfig.PASSWORD_ONLY_AUTHENTICATION_STEP_PLUGIN_NAME,
        description = "Configuration for a password authentication flow step where the user has been identified "
                + "in a previous step.")
@NextActions(PasswordAuthenticationStep.PasswordStepActions.class)
@Groups(openGroups = "Basic Settings",
        groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control", "Advanced Settings"})
@NoArgsConstructor
public final class PasswordAuthenticationStepConfig extends AbstractInteractiveFlowStepConfig
        implements StepConfigForAuthenticationFlows {

    /**
     * Name of the password-only authentication step plugin.
     */
    public static final String PASSWORD_ONLY_AUTHENTICATION_STEP_PLUGIN_NAME = "Password-only Authentication Step";

    // The only property here marked as not optional, so a configuration without a repository is
    // incomplete.
    @PluginProperty(optional = false,
            description = "User password repository to check identified user passwords against.")
    @GroupProperty(groupIdentifier = "Basic Settings")
    @Getter
    private PasswordRepositoryConfig passwordRepository;

    // When unset, the annotation names NullPasswordPolicy as the default class.
    @PluginProperty(optional = true, defaultValue = NullPasswordPolicy.class,
            description = "The password policy that is checked when authenticating.\n" +
                    "If the policy is violated, a mandatory password change is required.\n")
    @GroupProperty(groupIdentifier = "Basic Settings")
    @Getter
    private PasswordPolicy policyToCheckOnLogin;

    // Has no Lombok getter; callers read it through getPasswordChangeRedFlag, which wraps a null
    // value.
    @PluginProperty(optional = true, defaultValue = MandatoryPasswordChangeRedFlagConfig.class,
            description = "Raises this red flag if a mandatory password change is required.\n" +
                    "This flag must then be handled by a later step.\n")
    @GroupProperty(groupIdentifier = "Tags/Guards")
    private RedFlagConfig passwordChangeRedFlag;

    // The maximum length comes from
    // TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH, so an identifier accepted
    // here also fits the limit that the lock reason type defines.
    @StringProperty(
            displayName = "Authentication Method ID",
            optional = true, defaultValue = "PASSWORD", maxLength = TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH,
            description = "The identifier of the authentication method for this step. Since the " +
                    "authentication method is also the identifier for failed login attempts for this step, " +
                    "distinct identifiers must be chosen if multiple instances of the same step type are used " +
                    "to check different credentials (e.g., two password step instances check two different passwords)." +
                    "<p>Example: a system tracks two passwords per user. Password 1 is used in flow A, password 2 in flow B. "
                    + "These two steps must have distinct 'Authentication Method Ids', e.g. PASSWORD1 and PASSWORD2."

                    + "</p>" +
                    "If only one identifier (e.g. \"PASSWORD\") is used, this may allow brute force attacks on the " +
                    "password as follows. Assuming an attacker knows the user's password 1, they get an unlimited number " +
                    "of attempts on flow B, as the 'PASSWORD' counter can repeatedly be reset to 0 by performing a " +
                    "successful login on flow A." +
                    "<p>To prevent such attacks, use two different counters by setting the authentication methods, " +
                    "for example, to PASSWORD1 and PASSWORD2, respectively.</p>")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @Getter
    private String authenticationMethodId;

    // Stored raw with no getter; getPasswordAttributeName trims it and treats a blank value as
    // unset.
    @StringProperty(
            optional = true,
            suggestedValues = { "PASSWORD" },
            description =
            "<p>The optional key under which this password will be available in the identity propagation.</p>" +
            "<p>The value can also be retrieved from the session using the \""
                    + "User Passwords Map" + "\" value map provider.</p>" +
            "<p>If no key is configured, the password cannot be used by identity propagators.</p>" +
            "<p>Important: Multiple Password Authentication steps or Mandatory Password Change steps " +
            "which have the same value for this property might override each others passwords.</p>"+
            "<p>If you have configured a Mandatory Password Change step, you might consider to use the same key.</p>" +
            "<p><b>Note:</b> This feature will not work together with end-to-end encryption.</p>"
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String passwordAttributeKey;

    // Lombok generates a builder over this private constructor; each @Singular list also gets a
    // single-item adder named in the annotation, such as tagOnSuccess, next to the whole-list
    // setter.
    @Builder
    private PasswordAuthenticationStepConfig(FlowConditionConfig skipCondition, FlowConditionConfig preCondition,
            boolean requiresActivation, @Singular("tagOnSuccess") List<TagConfig> tagsOnSuccess,
            @Nullable StepIdConfig stepId,
            @Singular("interactiveGotoTarget") List<InteractiveGotoTargetConfig> interactiveGotoTargets,
            @Singular("dynamicStepActivation") List<DynamicStepActivationConfig> dynamicStepActivations,
            Map<String, StepIdConfig> onFailureGotos,
            List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes, PasswordRepositoryConfig passwordRepository,
            PasswordPolicy policyToCheckOnLogin, RedFlagConfig passwordChangeRedFlag, String authenticationMethodId,
            String passwordAttributeKey) {
        // The ten shared step settings go to the superclass in its parameter order, so reordering
        // or adding a parameter means changing this call to match.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
                dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
        // Values are stored as given, with no null checks or defaults, so a builder call that
        // omits authenticationMethodId leaves it null rather than the "PASSWORD" default named in
        // the annotation.
        this.passwordRepository = passwordRepository;
        this.policyToCheckOnLogin = policyToCheckOnLogin;
        this.passwordChangeRedFlag = passwordChangeRedFlag;
        this.authenticationMethodId = authenticationMethodId;
        this.passwordAttributeKey = passwordAttributeKey;
    }

    // Returns an empty Optional when no key is configured. For example, null, "" and "   " all
    // trim to null and give empty, while "  PASSWORD " becomes a PasswordAttributeName built from
    // "PASSWORD".
    public Optional<PasswordAttributeName> getPasswordAttributeName() {
        return Optional.ofNullable(StringUtils.trimToNull(passwordAttributeKey))
                .map(PasswordAttributeName::new);
    }

    // Returns empty when no red flag was set, for example when the builder was used without
    // passwordChangeRedFlag.
    public Optional<RedFlagConfig> getPasswordChangeRedFlag() {
        return Optional.ofNullable(passwordChangeRedFlag);
    }
}
