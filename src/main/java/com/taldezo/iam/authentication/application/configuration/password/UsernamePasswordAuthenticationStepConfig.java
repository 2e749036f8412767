/*
 * Holds the settings of a flow step in which users authenticate with username and password, each
 * field annotated so it can be set and grouped as a plugin property. Besides the no-args
 * constructor, a private Lombok builder constructor forwards the shared interactive-step settings
 * to AbstractInteractiveFlowStepConfig and stores the password-specific ones unchanged. The
 * getters hand these values out through the UsernamePasswordAuthStepConfig and CaptchaStepConfig
 * interfaces. Two getters wrap their values in Optional, and the password attribute key is trimmed
 * so that a blank key counts as absent.
 */
package com.taldezo.iam.authentication.application.configuration.password;

import com.taldezo.iam.authentication.api.application.configuration.password.UsernamePasswordAuthStepConfig;
import com.taldezo.iam.authentication.api.domain.model.password.UsernamePasswordAuthenticationStep;
import com.taldezo.iam.authentication.domain.model.password.PasswordAttributeName;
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
import com.taldezo.iam.flow.shared.api.application.configuration.captcha.CaptchaProviderConfig;
import com.taldezo.iam.flow.shared.application.configuration.captcha.CaptchaStepConfig;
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
import lombok.NoArgsConstructor;
import lombok.Singular;

import org.apache.commons.lang3.StringUtils;

@Plugin(
        displayName = UsernamePasswordAuthenticationStepConfig.USERNAME_PASSWORD_AUTHENTICATION_STEP_PLUGIN_NAME,
        description = "Configuration of an authentication flow step, where users authenticate themselves with username and password."
)
@NextActions(UsernamePasswordAuthenticationStep.UsernamePasswordStepActions.class)
@Groups(
        openGroups = "Basic Settings",
        groupSequence = {
                "Basic Settings",
                "Tags/Guards",
                "Flow Control",
                "Advanced Settings"
        }
)
@NoArgsConstructor
public final class UsernamePasswordAuthenticationStepConfig extends
        AbstractInteractiveFlowStepConfig implements UsernamePasswordAuthStepConfig, CaptchaStepConfig {

    // Declared as a compile-time constant so the @Plugin annotation above can reference it, since
    // annotation values must be constants.
    public static final String USERNAME_PASSWORD_AUTHENTICATION_STEP_PLUGIN_NAME = "Username Password Authentication Step";

    // This is the only property marked as not optional, and no default is declared for it. A
    // builder caller who omits it leaves the field null, and the getter returns that null.
    @PluginProperty(
            description = "User password repository to check identified user passwords against.",
            optional = false
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private PasswordRepositoryConfig passwordRepository;

    // NullPasswordPolicy is the declared default for plugin configuration only. The builder
    // constructor stores whatever it is given, so an omitted value stays null, and
    // getPolicyToCheckOnLogin applies no fallback.
    @PluginProperty(
            description = "The password policy that is checked when authenticating. "
                    + "If the policy is violated, a mandatory password change is required.",
            optional = true,
            defaultValue = NullPasswordPolicy.class
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private PasswordPolicy policyToCheckOnLogin;

    // This property is optional and has no declared default, so getCaptchaProvider may return null
    // when no CAPTCHA is configured.
    @PluginProperty(
            description = "If a CAPTCHA is configured, a CAPTCHA challenge will be added to: "
                    + "<ul><li>the response of the flow selecting request (when this step is the first interactive step in a flow). </li>"
                    + "<li>the step response immediately preceding the protected step (when this step is not the first interactive step in a flow). </li></ul>"
                    + "To complete this step and proceed with the flow, the CAPTCHA must be solved successfully.",
            optional = true,
            displayName = "CAPTCHA"
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private CaptchaProviderConfig captchaProvider;

    // MandatoryPasswordChangeRedFlagConfig is the declared default, but a null value can still
    // arrive through the builder. getPasswordChangeRedFlag handles that case by returning an empty
    // Optional.
    @PluginProperty(
            description = "Raises this red flag if a mandatory password change is required. This flag must then be handled by a later step.",
            optional = true,
            defaultValue = MandatoryPasswordChangeRedFlagConfig.class
    )
    @GroupProperty(groupIdentifier = "Tags/Guards")
    private RedFlagConfig passwordChangeRedFlag;

    // The length limit comes from TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH,
    // which ties this value to the failed-attempt lock data. The builder does not check the length
    // and does not apply the "PASSWORD" default, so the getter may return null or an over-long
    // value.
    @StringProperty(
            displayName = "Authentication Method ID",
            description = "The identifier of the authentication method for this step. "
                    + "Since the authentication method is also the identifier for failed login attempts for this step, "
                    + "distinct identifiers must be chosen if multiple instances of the same step type are used to check "
                    + "different credentials (e.g., two password step instances check two different passwords)."
                    + "<p>Example: a system tracks two passwords per user. Password 1 is used in flow A, password 2 in flow B. "
                    + "These two steps must have distinct 'Authentication Method Ids', e.g. PASSWORD1 and PASSWORD2.</p>"
                    + "If only one identifier (e.g. \"PASSWORD\") is used, this may allow brute force attacks on "
                    + "the password as follows. "
                    + "Assuming an attacker knows the user's password 1, they get an unlimited number of attempts on flow B, "
                    + "as the 'PASSWORD' counter can repeatedly be reset to 0 by performing a successful login on flow A."
                    + "<p>To prevent such attacks, use two different counters by setting the authentication methods, "
                    + "for example, to PASSWORD1 and PASSWORD2, respectively.</p>",
            optional = true,
            maxLength = TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH,
            defaultValue = "PASSWORD"
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String authenticationMethodId;

    // "PASSWORD" is only a suggested value, not a default, so the field stays null unless it is
    // set. getPasswordAttributeName treats a null, empty or whitespace-only key as "no key".
    @StringProperty(
            description = "<p>The optional key under which this password will be available in the identity propagation.</p>"
                    + "<p>The value can also be retrieved from the session using the \"User Passwords Map\" value map provider.</p>"
                    + "<p>If no key is configured, the password will not be made available in the flow attributes, "
                    + "and cannot be used by identity propagators.</p>"
                    + "<p>Important: Multiple Password Authentication steps or Mandatory Password Change steps which have "
                    + "the same value for this property might override each others passwords.<br/>"
                    + "If you have configured a Mandatory Password Change step, you might consider to use the same key.</p>"
                    + "<p><b>Note:</b> This feature will not work together with end-to-end encryption.</p>",
            optional = true,
            suggestedValues = "PASSWORD"
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String passwordAttributeKey;

    // Lombok generates a builder from this constructor. For the three @Singular lists it adds
    // per-element methods, so tagOnSuccess(t) appends one TagConfig to tagsOnSuccess.
    // onFailureGotos and the two response-attribute lists carry no @Singular and can only be set
    // as whole collections.
    @Builder
    private UsernamePasswordAuthenticationStepConfig(FlowConditionConfig skipCondition,
            FlowConditionConfig preCondition,
            boolean requiresActivation,
            @Singular("tagOnSuccess") List<TagConfig> tagsOnSuccess,
            @Nullable StepIdConfig stepId,
            @Singular List<InteractiveGotoTargetConfig> interactiveGotoTargets,
            @Singular List<DynamicStepActivationConfig> dynamicStepActivations,
            Map<String, StepIdConfig> onFailureGotos,
            List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes,
            PasswordRepositoryConfig passwordRepository,
            PasswordPolicy policyToCheckOnLogin,
            RedFlagConfig passwordChangeRedFlag, String authenticationMethodId,
            String passwordAttributeKey,
            CaptchaProviderConfig captchaProvider) {
        // The ten shared flow-step arguments must be passed in the order the superclass
        // constructor declares. They are forwarded as received, without any checks here.
        super(skipCondition,
                preCondition,
                requiresActivation,
                tagsOnSuccess,
                stepId,
                interactiveGotoTargets,
                dynamicStepActivations,
                onFailureGotos,
                customResponseAttributes,
                customFailureResponseAttributes);
        // The six step-specific values are assigned as given: nothing is copied or validated, and
        // no defaults are applied.
        this.passwordRepository = passwordRepository;
        this.policyToCheckOnLogin = policyToCheckOnLogin;
        this.passwordChangeRedFlag = passwordChangeRedFlag;
        this.authenticationMethodId = authenticationMethodId;
        this.passwordAttributeKey = passwordAttributeKey;
        this.captchaProvider = captchaProvider;
    }

    // StringUtils.trimToNull maps null, "" and whitespace-only strings to null, which makes the
    // Optional empty. Any other key is trimmed before it is wrapped. For example, " PASSWORD "
    // yields a PasswordAttributeName built from "PASSWORD", while "   " yields Optional.empty().
    public Optional<PasswordAttributeName> getPasswordAttributeName() {
        return Optional.ofNullable(StringUtils.trimToNull(passwordAttributeKey))
                .map(PasswordAttributeName::new);
    }

    // Returns an empty Optional when no red flag is stored, for example when the builder was given
    // null.
    public Optional<RedFlagConfig> getPasswordChangeRedFlag() {
        return Optional.ofNullable(passwordChangeRedFlag);
    }

    // Returns the stored repository config as is; it is null when the builder omitted it.
    public PasswordRepositoryConfig getPasswordRepository() {
        return passwordRepository;
    }

    // Returns the stored policy as is. A builder-created instance without a policy yields null
    // here, not NullPasswordPolicy.
    public PasswordPolicy getPolicyToCheckOnLogin() {
        return policyToCheckOnLogin;
    }

    // May return null when no CAPTCHA provider is configured.
    public CaptchaProviderConfig getCaptchaProvider() {
        return captchaProvider;
    }

    // Returns the raw stored identifier, with no "PASSWORD" fallback and no trimming, unlike
    // getPasswordAttributeName.
    public String getAuthenticationMethodId() {
        return authenticationMethodId;
    }

}
