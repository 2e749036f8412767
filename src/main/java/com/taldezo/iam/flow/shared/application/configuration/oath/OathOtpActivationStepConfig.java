/*
 * Configuration for an interactive flow step that adds or replaces an OATH OTP token, usable in
 * authentication, user self-registration and self-service flows. Annotations declare the editable
 * properties and their groups, the license module and the next actions, which come from the action
 * type of OathOtpActivationStepImpl. The builder constructor hands the common step settings to the
 * abstract base and stores the three step-specific values, while Lombok adds getters and a public
 * no-argument constructor. A static validator checks the raw plugin configuration rather than an
 * instance, and rejects keeping existing secrets unless the token type is the TOTP challenge
 * handler.
 */
package com.taldezo.iam.flow.shared.application.configuration.oath;

import com.taldezo.iam.core.misc.authen.TooManyAuthenticationAttemptsLockReason;
import com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.OathOtpSettings;
import com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.TotpChallengeHandler;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.AbstractInteractiveFlowStepConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.oath.OathOtpActivationStepImpl;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForSelfServiceFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForUserSelfRegFlows;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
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

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * Each description line ends in a backslash, so the text block joins lines without a newline; the
 * single extra leading space on each continuation line survives indentation stripping and
 * separates the words, e.g. "</a>\" followed by " token." yields "</a> token.".
 */
@Plugin(displayName = OathOtpActivationStepConfig.OATH_OTP_ACTIVATION_STEP_DISPLAY_NAME,
        description = """
                <p>Allows adding or replacing an <a href=https://datatracker.ietf.org/doc/html/rfc6238>OATH (T)OTP</a>\
                 token.</p>\
                <p>When existing shared secrets are not overwritten, the shared secret is read from the database and\
                 presented to the user who may register it in an authenticator app. If the secret has been read into\
                 another app, it will remain functional. This can only be done with TOTP tokens, as HOTP token counters\
                 will diverge on different devices.</p>\
                <p>When used for user self-registration, this step needs an "OATH Token Insertion Handler" to be\
                 configured.</p>\
                <p>This step can trigger two kinds of events, depending on the value of the flag "Overwrite Existing\
                 Shared Secret":\
                <ul><li>An "OATH OTP Secret Viewed" event, if the flag is set to false and the user has an existing\
                 secret. This event is triggered whenever this step is entered, without any user interaction (the\
                 existing shared secret is communicated to the SPA at the start), and signifies an intended\
                 exposure of the secret. Irrespective of how this step ends (success or failure), the (exposed)\
                 secret can be used to generate OTPs.</li>\
                <li>An "OATH OTP Secret Added" event, if a new secret is persisted.</li></ul></p>""")
@PluginLicenseRestriction(moduleAffiliation = "OathOtp")
@Groups(
        openGroups = "Basic Settings",
        groupSequence = {
                "Basic Settings",
                "Tags/Guards",
                "Flow Control"
        }
)
@NextActions(OathOtpActivationStepImpl.OathOtpStepActions.class)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Getter
public class OathOtpActivationStepConfig extends AbstractInteractiveFlowStepConfig
        implements StepConfigForAuthenticationFlows, StepConfigForUserSelfRegFlows, StepConfigForSelfServiceFlows {
    /**
     * Display name of this type of configuration.
     */
    public static final String OATH_OTP_ACTIVATION_STEP_DISPLAY_NAME = "OATH OTP Activation Step";

    // Mandatory setting; the validator reads this property and then its nested "tokenType"
    // property, so the settings plugin configuration must carry a token type for validation to
    // work.
    @PluginProperty(displayName = OATH_OTP_SETTINGS_DISPLAY_NAME,
            description = "The OATH OTP Settings.",
            optional = false,
            globalPluginReference = "globalOathOtpSettings")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private OathOtpSettings oathOtpSettings;

    // Used both as the property's display name and inside the validator's error message, so the
    // editor label and the message stay in step.
    private static final String OATH_OTP_SETTINGS_DISPLAY_NAME = "OATH OTP Settings";
    // Must equal the field name, because the validator looks the property up by this string;
    // renaming the field without this constant breaks that lookup.
    static final String OATH_OTP_SETTINGS_PROPERTY_NAME = "oathOtpSettings";

    // Defaults to true, so a configuration that omits it overwrites secrets and never triggers the
    // TOTP-only check in the validator.
    @BooleanProperty(displayName = OVERWRITE_EXISTING_SHARED_SECRET_DISPLAY_NAME,
            description = "Whether to overwrite (i.e. delete) the old shared secret and set a new one. "
                    + "If this is set to true, existing OATH tokens will not function any longer.\n"
                    + "<p>This setting has no effect if the step is used in a self-registration flow.</p>\n",
            optional = true,
            defaultValue = "true")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private boolean overwriteExistingSharedSecret;

    public static final String OVERWRITE_EXISTING_SHARED_SECRET_DISPLAY_NAME = "Overwrite Existing Shared Secret";
    // Lookup key for the validator, matching the field name in the same way as the settings
    // property name above.
    static final String OVERWRITE_EXISTING_SHARED_SECRET_PROPERTY_NAME = "overwriteExistingSharedSecret";

    // Bounded by the maximum method length of the too-many-attempts lock reason because this value
    // names the failed-attempt counter; steps sharing one ID share one counter.
    @StringProperty(displayName = "Authentication Method ID",
            description = """
                    The identifier of the authentication method for this step. Since the authentication method is \
                    also the identifier for failed login attempts for this step, distinct identifiers must be chosen \
                    if multiple instances of the same step type are used to check different credentials \
                    (e.g., two password step instances check two different passwords).\
                    <p>Example: a system tracks two passwords per user. Password 1 is used in flow A, password 2 in \
                    flow B. These two steps must have distinct 'Authentication Method Ids', e.g. PASSWORD1 and \
                    PASSWORD2.</p>\
                    If only one identifier (e.g. "PASSWORD") is used, this may allow brute force attacks on the \
                    password as follows. Assuming an attacker knows the user's password 1, they get an unlimited \
                    number of attempts on flow B, as the 'PASSWORD' counter can repeatedly be reset to 0 by \
                    performing a successful login on flow A.<p>To prevent such attacks, use two different \
                    counters by setting the authentication methods, for example, to PASSWORD1 and PASSWORD2, \
                    respectively.</p>""",
            optional = true,
            defaultValue = "PASSWORD",
            maxLength = TooManyAuthenticationAttemptsLockReason.MAX_AUTH_METHOD_LENGTH)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String authenticationMethodId;

    // Lombok generates a builder with one setter per parameter; any builder value left unset gets
    // the Java default, so overwriteExistingSharedSecret is false and the references are null
    // there, unlike the property default of true used by the configuration editor.
    @Builder
    public OathOtpActivationStepConfig(FlowConditionConfig skipCondition,
                                       FlowConditionConfig preCondition,
                                       boolean requiresActivation,
                                       List<TagConfig> tagsOnSuccess,
                                       @Nullable StepIdConfig stepId,
                                       List<InteractiveGotoTargetConfig> interactiveGotoTargets,
                                       List<DynamicStepActivationConfig> dynamicStepActivations,
                                       Map<String, StepIdConfig> onFailureGotos,
                                       List<ValueMapProviderConfig> customResponseAttributes,
                                       List<ValueMapProviderConfig> customFailureResponseAttributes,
                                       OathOtpSettings oathOtpSettings,
                                       boolean overwriteExistingSharedSecret,
                                       String authenticationMethodId) {
        // The ten shared step settings go to the base class in its parameter order; only stepId is
        // marked nullable here.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
                dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes);
        // The step-specific values are stored as given, with no checks; the TOTP rule is enforced
        // only by the static validator below.
        this.oathOtpSettings = oathOtpSettings;
        this.overwriteExistingSharedSecret = overwriteExistingSharedSecret;
        this.authenticationMethodId = authenticationMethodId;
    }

    // Runs on the plugin configuration, not on a constructed object, and uses effective values
    // resolved through the environment and context, so defaults and inherited settings take part
    // in the check.
    @ConfigurationValidator
    static void validateOverwriteOnlyWithTotp(PluginConfiguration pc,
                                              ConfigurationEnvironment env,
                                              ConfigurationContext context,
                                              Environment validationEnv)
            throws ConfigurationException {

        // Resolves the OATH OTP settings plugin configuration that this step points to, which may
        // be the referenced global settings.
        PluginConfiguration otpSettings = PluginPropertyValueReader
                .effectivePluginPropertyValue(pc, OATH_OTP_SETTINGS_PROPERTY_NAME, env, context);
        // The token type is itself a plugin configuration; its plugin class name identifies which
        // challenge handler the settings use.
        PluginConfiguration challengeHandler = PluginPropertyValueReader
                .effectivePluginPropertyValue(otpSettings, "tokenType", env, context);
        // The effective flag, so an unset property counts with its resolved value rather than as
        // false.
        boolean overwriteExisting = BooleanPropertyValueReader.effectiveBooleanPropertyValue(pc,
                OVERWRITE_EXISTING_SHARED_SECRET_PROPERTY_NAME, env, context);

        // Worked cases: overwrite true passes whatever the handler is; overwrite false with
        // TotpChallengeHandler passes; overwrite false with any other class fails. Comparing
        // against the fully qualified name means a class with the same simple name in another
        // package does not match, and calling equals on the constant turns a null class name into
        // a failure instead of an exception.
        if (!overwriteExisting && !TotpChallengeHandler.class.getName().equals(challengeHandler.getPluginClassName())) {
            // The violation is attached to the settings property, so the error is reported there
            // and not on the overwrite flag; the message reads "Only TOTP challenge handler
            // allowed in OATH OTP Settings if not overriding shared secret."
            throw new PropertyConstraintViolationException(OATH_OTP_SETTINGS_PROPERTY_NAME, pc, env, context,
                    "Only TOTP challenge handler allowed in "
                            + OATH_OTP_SETTINGS_DISPLAY_NAME
                            + " if not overriding shared secret.");
        }
    }
}
