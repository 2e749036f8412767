/*
 * Holds the settings of an interactive public self-service step that checks a user's identity with
 * a one-time password sent by SMS. Plugin annotations tell the configuration framework each
 * property's group, default and range, and the Lombok builder lets code assemble an instance
 * directly. The builder constructor passes the shared flow-step settings to the superclass and
 * keeps the SMS-specific ones here. Two getters convert raw values on read: seconds become a
 * Duration, and the ID string becomes an AuthenticationMethod. The static validator hook hands off
 * to SmsIdentityVerificationStepConfigValidator, which finds the mTAN settings by the name in
 * BASIC_SETTINGS_PROPERTY_NAME.
 */
package com.taldezo.iam.publicselfservice.application.configuration.steps;

import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.application.configuration.mtan.BasicMtanSettings;
import com.taldezo.iam.core.misc.authen.SecretStringGenerator;
import com.taldezo.iam.core.misc.authen.TooManyAuthenticationAttemptsLockReason;
import com.taldezo.iam.core.misc.impl.authen.AuthenticationMethodFactory;
import com.taldezo.iam.core.misc.impl.authen.ExtendedStringGenerator;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.api.application.configuration.message.MtanMessageProviderConfig;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForPublicSelfServiceFlows;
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
import com.taldezo.iam.publicselfservice.domain.model.step.MtanIdentityVerificationStep;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.Singular;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Configuration for a public self service flow step that verifies the user identity by sending an SMS containing an
 * OTP that the user has to enter.
 */
@Plugin(description = ""
        + "<p>Public self-service flow step that verifies the user identity by sending an SMS with an OTP that the user has to enter correctly for the flow to continue.</p>"
        + "<p>This is an <em>identity verification</em> step that differs from a general \"factor check\" step in the following ways: "
        + "<ul><li>It doesn't fail with non-existing users or users without a phone number.</li>"
        + "  <li>It never presents a phone number selection, but automatically selects the last used number.</li>"
        + "  <li>It implements stealth mode: if a user does not exist or cannot do public self-services for whatever reason, "
        + "no error is returned, but any OTP entered is rejected, so that the step can never be completed successfully.</li></ul>",
        displayName = "SMS Identity Verification Step")
@Groups(
        openGroups = "Basic Settings",
        groupSequence = {
                "Basic Settings",
                "Tags/Guards",
                "Flow Control",
                "Advanced Settings"})
@NextActions(MtanIdentityVerificationStep.MtanOtpStepAction.class)
public final class SmsIdentityVerificationStepConfig extends AbstractInteractiveFlowStepConfig
        implements StepConfigForPublicSelfServiceFlows {

    // Mandatory property; the validator finds it by the name in BASIC_SETTINGS_PROPERTY_NAME and
    // then reads its nested mtanHandler.
    @PluginProperty(optional = false,
            description = "General settings for SMS/mTAN handling.",
            displayName = "mTAN Settings")
    @GroupProperty(groupIdentifier = "Basic Settings")
    @Getter
    private BasicMtanSettings mtanSettings;
    // Must stay equal to the mtanSettings field name, because the validator reads the property
    // through this string; renaming one without the other breaks that lookup.
    public static final String BASIC_SETTINGS_PROPERTY_NAME = "mtanSettings"; // NOPMD

    // Mandatory and stored as given; the builder constructor does not check it for null.
    @PluginProperty(optional = false,
            description = "Creates the message sent in the verification SMS.")
    @GroupProperty(groupIdentifier = "Basic Settings")
    @Getter
    private MtanMessageProviderConfig messageProvider;

    // Optional; when it is not configured, the annotation names ExtendedStringGenerator as the
    // default plugin.
    @GroupProperty(groupIdentifier = "Basic Settings")
    @PluginProperty(displayName = "OTP Generator",
            description = "The string generator plugin to generate the one-time password (OTP) token.",
            optional = true, defaultValue = ExtendedStringGenerator.class)
    @Getter
    private SecretStringGenerator otpGenerator;

    // The lower bound is 0, so configuration may allow zero failed attempts; the annotation
    // default is 1. The builder bypasses these bounds, so builder callers must respect them
    // themselves.
    @IntegerProperty(
            description = "Number of allowed failed attempts before the flow is aborted.",
            exampleValues = {0, 3, 5},
            minValue = 0, defaultValue = 1, optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    @Getter
    private int maxFailedAttempts;

    // Kept as whole seconds with no Lombok getter and exposed only as a Duration through
    // getOtpValidty. The minimum of 1 keeps a configured validity positive; the default 300 is
    // five minutes.
    @IntegerProperty(defaultValue = 300, minValue = 1, optional = true, displayName = "OTP Validity [s]",
            description = "Determines how long the OTP is valid (in seconds).", exampleValues = {60, 5 * 60, 10 * 60})
    @GroupProperty(groupIdentifier = "Basic Settings")
    private int otpValidity;

    // The annotation default is true, but a builder call that omits this value leaves the
    // primitive false.
    @BooleanProperty(optional = true, displayName = "Case-Sensitive OTP Check",
            description = "If enabled, the case of characters is considered when matching the entered OTP against the generated one.",
            defaultValue = "true")
    @GroupProperty(groupIdentifier = "Basic Settings")
    @Getter
    private boolean otpCaseSensitive;

    // Raw identifier string, capped at the length that TooManyAuthenticationAttemptsLockReason
    // allows, with "MTAN" as the default; getAuthenticationMethodId turns it into an
    // AuthenticationMethod.
    @StringProperty(defaultValue = "MTAN",
            description = "The identifier of the authentication method for this step. "
                    + "Since the authentication method is also the identifier for failed login attempts for this step, "
                    + "distinct identifiers must be chosen if multiple instances of the same step type are used to check "
                    + "different credentials (e.g., two password step instances check two different passwords)."
                    + "<p>Example: a system tracks two passwords per user. Password 1 is used in flow A, password 2 in flow B. "
                    + "These two steps must have distinct 'Authentication Method Ids', e.g. PASSWORD1 and PASSWORD2."
                    + "</p>If only one identifier (e.g. \"PASSWORD\") is used, this may allow brute force attacks on the password "
                    + "as follows. Assuming an attacker knows the user's password 1, they get an unlimited number of attempts "
                    + "on flow B, as the 'PASSWORD' counter can repeatedly be reset to 0 by performing a successful login "
                    + "on flow A."
                    + "<p>To prevent such attacks, use two different counters by setting the authentication methods, for "
                    + "example, to PASSWORD1 and PASSWORD2, respectively.</p>",
            maxLength = TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH,
            displayName = "Authentication Method ID",
            optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String authenticationMethodId;

    // Converts the stored seconds on each call; for example, 300 becomes Duration.ofSeconds(300),
    // which is five minutes.
    public Duration getOtpValidty() {
        return Duration.ofSeconds(otpValidity);
    }

    // Despite its name, this returns the AuthenticationMethod that the factory builds from the raw
    // string on each call, not the string itself.
    public AuthenticationMethod getAuthenticationMethodId() {
        return AuthenticationMethodFactory.authMethodFor(authenticationMethodId);
    }

    // Backs the Lombok builder. @Singular lets callers add goto targets and dynamic activations
    // one at a time, and stepId may be null. Omitted primitives default to 0 or false, not to the
    // annotation defaults.
    @SuppressWarnings("checkstyle:ParameterNumber")
    @Builder
    private SmsIdentityVerificationStepConfig(
            FlowConditionConfig skipCondition,
            FlowConditionConfig preCondition,
            boolean requiresActivation,
            List<TagConfig> tagsOnSuccess,
            @Nullable StepIdConfig stepId,
            @Singular List<InteractiveGotoTargetConfig> interactiveGotoTargets,
            @Singular List<DynamicStepActivationConfig> dynamicStepActivations,
            Map<String, StepIdConfig> onFailureGotos,
            List<ValueMapProviderConfig> customResponseAttributes,
            List<ValueMapProviderConfig> customFailureResponseAttributes,
            BasicMtanSettings mtanSettings,
            MtanMessageProviderConfig messageProvider,
            SecretStringGenerator otpGenerator,
            int maxFailedAttempts,
            int otpValidity,
            boolean otpCaseSensitive,
            String authenticationMethodId) {
        // The first ten arguments go to the superclass constructor in the order it declares, so
        // they must be kept in that order.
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
                customFailureResponseAttributes);
        // The step-specific values are stored exactly as given, with no range or null checks here.
        this.mtanSettings = mtanSettings;
        this.messageProvider = messageProvider;
        this.otpGenerator = otpGenerator;
        this.maxFailedAttempts = maxFailedAttempts;
        this.otpValidity = otpValidity;
        this.otpCaseSensitive = otpCaseSensitive;
        this.authenticationMethodId = authenticationMethodId;
    }

    // Static hook that the configuration framework finds through @ConfigurationValidator. Note
    // that the validator's constructor takes the context before the environment, which is the
    // reverse of this method's parameter order.
    @ConfigurationValidator
    static void validateOnlyOneTokenAllowed(
            final PluginConfiguration config,
            final ConfigurationEnvironment env,
            final ConfigurationContext context,
            final Environment validationEnvironment) throws ConfigurationException {
        new SmsIdentityVerificationStepConfigValidator(config, context, env).validate();
    }

    // Leaves every field of this class at its Java default (null, 0 or false) and runs the
    // superclass no-argument constructor implicitly.
    public SmsIdentityVerificationStepConfig() {
        // nothing to do here
    }
}
