/*
 * Holds the settings for an authentication flow step that makes the user change their password
 * when an earlier step has raised the matching red flag. The annotations on each field describe
 * the property to the plugin configuration framework: its group, its default and its limits. The
 * builder constructor forwards the flow-control settings to the base class and keeps the password
 * settings in this class, where getters hand them to the running step. The skip condition is fixed
 * to empty, so a configured skip rule never decides whether the step runs. A static validator
 * rejects turning off the old-password requirement when the end-to-end encryption password
 * repository is selected.
 */
package com.taldezo.iam.authentication.application.configuration.password;

import com.taldezo.iam.common.application.configuration.password.repository.DefaultE2eEncryptionPasswordRepositoryConfig;
import com.taldezo.iam.common.application.configuration.password.repository.PasswordRepositoryConfig;
import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.authen.TooManyAuthenticationAttemptsLockReason;
import com.taldezo.iam.core.misc.impl.authen.NullPasswordPolicy;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.redflag.RedFlagConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.RedFlagHandlingStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.application.configuration.password.PasswordChangeStepConfig;
import com.taldezo.iam.flow.shared.domain.model.password.PasswordChangeStep;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Authentication flow step configuration for mandatory password change.
 */
@Plugin(description = "<p>An authentication flow step that forces the user to change the password if the corresponding "
        + "\"red flag\" has been raised by a previous step (e.g. during password check)."
        + "</p><p><em>Note:</em> If the step is configured such that the old password does not have to be entered "
        + "(defined by separate password change configuration), do not forget to configure the "
        + "\"Password Attribute Key\" in both the password authentication step(s) and in this step."
        + "</p>")
@Groups(openGroups = "Basic Settings", groupSequence = {"Basic Settings", "Tags/Guards", "Flow Control", "Advanced " +
        "Settings"})
@NextActions(value = PasswordChangeStep.MandatoryPasswordChangeStepActions.class)
@NoArgsConstructor
public final class MandatoryPasswordChangeStepConfig extends AbstractInteractiveFlowStepConfig
        implements StepConfigForAuthenticationFlows, RedFlagHandlingStepConfig, PasswordChangeStepConfig {
    public static final String STEP_DESCRIPTION = "Mandatory Password Change Step";

    // Marked non-optional and has no default, so a step configuration must name a password
    // repository.
    @PluginProperty(description = "The repository of user passwords.", optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private PasswordRepositoryConfig passwordRepository;
    // Names the property that the validator reads; it must match the field name, or the
    // validator's lookup reads a different property.
    private static final String PASSWORD_REPOSITORY_FIELD = "passwordRepository";

    // When the property is not configured, it defaults to NullPasswordPolicy.
    @PluginProperty(description = "The password policy that is checked on a mandatory password change.",
            optional = true, defaultValue = NullPasswordPolicy.class)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private PasswordPolicy passwordPolicy;

    // Boxed, so that null means no limit is set; getOldPasswordAttempts wraps it in an Optional.
    // Because minValue is 1, any configured limit is at least one attempt.
    @IntegerProperty(description = "If this property is defined, the flow is aborted when the number of failed " +
            "attempts on the old password reaches this limit. Failed attempts on the old password always count as " +
            "failed logins, even if not limited here.", optional = true, minValue = 1,
            exampleValues = {3, 5, 10})
    @GroupProperty(groupIdentifier = "Basic Settings")
    private Integer oldPasswordAttempts;

    // Declared default is "true", but this is a primitive boolean, so an instance built through
    // the builder without setting it gets false.
    @BooleanProperty(
            description = "If enabled, the old password is also required for the mandatory " +
                    "password change. If disabled, the password from the authentication step is used as the old " +
                    "password. In this case, the same \"Password Attribute Key\" must be configured in <em>both</em> " +
                    "the password authentication step as well as the mandatory password change step.",
            optional = true,
            defaultValue = "true",
            displayName = OLD_PASSWORD_REQUIRED_DISPLAY_NAME)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private boolean oldPasswordRequired;
    // Shared by the property lookup in validateE2eeRequiresOldPassword and the field reference in
    // the violation it throws.
    private static final String OLD_PASSWORD_REQUIRED_FIELD = "oldPasswordRequired";
    // Used both as the property's displayName and inside the validator's error text, so the
    // message names the property the way the user sees it.
    private static final String OLD_PASSWORD_REQUIRED_DISPLAY_NAME = "Old Password Required";

    // When not configured, it defaults to MandatoryPasswordChangeRedFlagConfig.
    @PluginProperty(
            description = "Handles ('takes down') this red flag concerning mandatory password " +
                    "change if it has been raised. " +
                    "The step will be skipped if this red flag has not been raised by a previous step.",
            defaultValue = MandatoryPasswordChangeRedFlagConfig.class,
            optional = true
    )
    @GroupProperty(groupIdentifier = "Tags/Guards")
    private RedFlagConfig redFlag;

    // Defaults to "PASSWORD"; its length is capped at
    // TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH.
    @StringProperty(description = "The identifier of the authentication method for this step. Since the " +
            "authentication method is also the identifier for failed login attempts for this step, distinct " +
            "identifiers must be chosen if multiple instances of the same step type are used to check different " +
            "credentials (e.g., two password step instances check two different passwords)." +
            "<p>Example: a system tracks two passwords per user. Password 1 is used in flow A, password 2 in flow B. " +
            "These two steps must have distinct 'Authentication Method Ids', " +
            "e.g. PASSWORD1 and PASSWORD2.</p>" +
            "If only one identifier (e.g. \"PASSWORD\") is used, this may allow brute force attacks on the password as" +
            " follows. Assuming an attacker knows the user's password 1, they get an unlimited number of attempts on " +
            "flow B, as the 'PASSWORD' counter can repeatedly be reset to 0 by performing a successful login on flow" +
            " A." +
            "<p>To prevent such attacks, use two different counters by setting the authentication methods, for " +
            "example, to PASSWORD1 and PASSWORD2, respectively.</p>",
            displayName = "Authentication Method ID",
            defaultValue = "PASSWORD",
            maxLength = TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH,
            optional = true
    )
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String authenticationMethodId;

    // Read through getPasswordAttributeName, which treats a blank value the same as no value.
    @StringProperty(description =
            "<p>The optional key under which the new password is made available in the identity propagation or " +
                    "from which it should be retrieved if the old password is not required in the request." +
                    "</p><p>The value can also be retrieved from the session using the \"" +
                    "User Passwords Map" +
                    "\" value map provider." +
                    "</p><p>If no key is configured, the new password can not be used by identity propagators and the new password " +
                    "must always be provided with the request." +
                    "</p><p>Important: Multiple Mandatory Password Change steps or Password Authentication steps " +
                    "which have the same value for this property might override each others passwords." +
                    "</p><p><b>Note:</b> This feature will not work when end-to-end encryption is used.</p>",
            optional = true,
            suggestedValues = {"PASSWORD"})
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String passwordAttributeKey;

    private FlowConditionConfig skipCondition;
    private boolean requiresActivation;

    // Lombok generates the builder from this constructor's parameters, so adding a setting to the
    // builder means adding a parameter here and assigning it below.
    @Builder
    MandatoryPasswordChangeStepConfig(FlowConditionConfig preCondition, List<TagConfig> tagsOnSuccess,
            @Nullable StepIdConfig stepId, List<InteractiveGotoTargetConfig> interactiveGotoTargets,
            List<DynamicStepActivationConfig> dynamicStepActivations, Map<String, StepIdConfig> onFailureGotos,
            List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes, PasswordRepositoryConfig passwordRepository,
            PasswordPolicy passwordPolicy, Integer oldPasswordAttempts, boolean oldPasswordRequired,
            RedFlagConfig redFlag, String authenticationMethodId, String passwordAttributeKey) {
        // The first argument is always null and the third is always false, so those base settings
        // are fixed rather than taken from the builder; the other flow-control arguments are
        // passed through unchanged.
        super(null, preCondition, false, tagsOnSuccess, stepId, interactiveGotoTargets, dynamicStepActivations,
                onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
        // The password settings are stored as given, with no null checks, so a builder caller must
        // supply the values that the annotations would otherwise default, such as passwordPolicy
        // and redFlag.
        this.passwordRepository = passwordRepository;
        this.passwordPolicy = passwordPolicy;
        this.oldPasswordAttempts = oldPasswordAttempts;
        this.oldPasswordRequired = oldPasswordRequired;
        this.redFlag = redFlag;
        this.authenticationMethodId = authenticationMethodId;
        this.passwordAttributeKey = passwordAttributeKey;
    }

    // Trims the key and maps blank to absent. For example, " PASSWORD " gives Optional of
    // "PASSWORD", and "   " or null gives an empty Optional, which means no key is configured.
    public Optional<String> getPasswordAttributeName() {
        return Optional.ofNullable(StringUtils.trimToNull(passwordAttributeKey));
    }

    // An empty Optional means failed old-password attempts are not capped here.
    public Optional<Integer> getOldPasswordAttempts() {
        return Optional.ofNullable(oldPasswordAttempts);
    }

    /**
     * This step may not be skipped via a <code>skipIf</code> skip condition from the base class, but instead is always
     * skipped if no appropriate red flag is detected in the session.
     */
    @Override
    public Optional<FlowConditionConfig> getSkipCondition() {
        // Returns empty whatever skip condition the base class would supply, so running the step
        // depends only on the red flag.
        return Optional.empty();
    }

    // Returned as stored; it is null if the builder did not set it.
    public RedFlagConfig getRedFlag() {
        return redFlag;
    }

    public boolean isOldPasswordRequired() {
        return oldPasswordRequired;
    }

    // Returned as stored; the validator below checks the repository's plugin class, not this
    // object.
    public PasswordRepositoryConfig getPasswordRepository() {
        return passwordRepository;
    }

    // Returned as stored; it is null if the builder did not set it, because the NullPasswordPolicy
    // default only applies through the configuration framework.
    public PasswordPolicy getPasswordPolicy() {
        return passwordPolicy;
    }

    // Returned as stored, untrimmed; it is null if the builder did not set it.
    public String getAuthenticationMethodId() {
        return authenticationMethodId;
    }

    // Static, so it works from the raw PluginConfiguration through the property value readers and
    // the given environment and context, not from this object's fields.
    @ConfigurationValidator
    static void validateE2eeRequiresOldPassword(PluginConfiguration config, ConfigurationEnvironment env,
            ConfigurationContext context, Environment valEnv) throws ConfigurationException {
        // Looked up by the field-name constant, so renaming the field without updating
        // OLD_PASSWORD_REQUIRED_FIELD makes this read a different property.
        boolean oldPasswordRequired = BooleanPropertyValueReader.effectiveBooleanPropertyValue(
                config, OLD_PASSWORD_REQUIRED_FIELD, env, context);
        // Null when no repository plugin is configured; the check below then passes without
        // comparing class names.
        PluginConfiguration repository = PluginPropertyValueReader.effectivePluginPropertyValue(
                config, PASSWORD_REPOSITORY_FIELD, env, context);
        // Fails only when all three conditions hold. For example, oldPasswordRequired false with
        // the end-to-end encryption repository throws; oldPasswordRequired true, or a repository
        // of any other plugin class, passes. The match is an exact class-name string, so a
        // subclass of the encryption repository configuration does not trigger it.
        if (!oldPasswordRequired &&
                repository != null &&
                repository.getPluginClassName().equals(DefaultE2eEncryptionPasswordRepositoryConfig.class.getName())) {
            // The violation is tied to the old-password property, so it is reported against the
            // property the user must enable, not against the repository.
            throw new PropertyConstraintViolationException(
                    OLD_PASSWORD_REQUIRED_FIELD, config, env, context, "If end-to-end encryption is enabled, " +
                    "'" + OLD_PASSWORD_REQUIRED_DISPLAY_NAME + "' must also be enabled.");
        }
    }
}
