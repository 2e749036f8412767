/*
 * Configures a two-factor authentication step in which the user completes login with one of up to
 * four factors, offered in a configured priority order. The plugin framework fills the annotated
 * fields, or the private Lombok builder does. Before that, the static @ConfigurationValidator
 * methods check the raw PluginConfiguration by reading effective property values through the value
 * readers, keyed by the string constants declared next to each field. After activation,
 * afterConfigActivation builds the login ID generator from the pattern and alphabets, using the
 * same helper that validateLoginIdPattern uses, so a pattern accepted at validation is built the
 * same way at runtime. The step then reads the settings through the getters; getFactorPriority and
 * getShortLivedOnlineQrCodeSettings derive value objects from the raw fields on each call.
 */
package com.taldezo.iam.authentication.application.configuration.airlock2fa;

import com.taldezo.iam.authentication.domain.model.airlock2fa.Airlock2FAUserFactorAuthenticationStep;
import com.taldezo.iam.core.misc.authen.SecretStringGenerator;
import com.taldezo.iam.core.misc.impl.authen.Alphabet;
import com.taldezo.iam.core.misc.impl.authen.ExtendedStringGenerator;
import com.taldezo.iam.core.misc.impl.authen.StringGeneratorHelper;
import com.taldezo.iam.core.misc.impl.authen.StringGeneratorRuntimeException;
import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.factor.application.configuration.airlock2fa.validation.Airlock2FAShortLivedQrCodeConfigValidator;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactorPriority;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAShortLivedOnlineQrCodeSettings;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.api.application.configuration.message.Airlock2FAMessageProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.NextActions;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginMapProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginMapPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;

import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Group names in groupSequence must match the groupIdentifier strings on the fields character for
 * character. Only the Login ID group goes through a shared constant; the other four are repeated
 * as literals, so a rename has to touch every copy.
 */
@Plugin(
    description =
        "Configuration of an Airlock 2FA authentication step for any of the factors One-Touch,"
            + " Online QR Code, Passcode or Offline QR Code.<p>The identifier of the"
            + " authentication method for this step is 'AIRLOCK_2FA' and is also the identifier for"
            + " failed authentication attempts.</p><p>Note that for mobile-only authentication"
            + " scenarios, the other authentication plugin \"Airlock 2FA Mobile Only Authentication"
            + " Step\" should be used.</p>",
    displayName = Airlock2FAUserFactorAuthenticationStepConfig.AIRLOCK_2FA_USER_FACTOR_AUTHENTICATION_STEP_DISPLAY_NAME)
@PluginLicenseRestriction(moduleAffiliation = "Airlock2FA")
@Groups(
    openGroups = "Basic Settings",
    groupSequence = {
      "Basic Settings",
      "Short-Lived Online QR Code Settings",
      Airlock2FAUserFactorAuthenticationStepConfig.LOGIN_ID_SETTINGS,
      "Tags/Guards",
      "Flow Control",
      "Advanced Settings"
    })
@NextActions(Airlock2FAUserFactorAuthenticationStep.Airlock2FAUserFactorAuthenticationStepAction.class)
@NoArgsConstructor
public final class Airlock2FAUserFactorAuthenticationStepConfig extends
    Airlock2FAAuthenticationStepConfig {

    // Public so that the @Plugin display name can reference it and other code can refer to the
    // step by the same text.
    public static final String AIRLOCK_2FA_USER_FACTOR_AUTHENTICATION_STEP_DISPLAY_NAME =
        "Airlock 2FA Authentication Step";

    // Shared by groupSequence above and by the @GroupProperty of the three login ID fields,
    // keeping the group name consistent in one place.
    static final String LOGIN_ID_SETTINGS = "Login ID";

    // Order is significant: getFactorPriority maps this list element by element, so the first
    // entry becomes the highest-priority factor. Entries are the display names listed in
    // allowedValues. The default leaves out Online QR Code, which therefore stays disabled unless
    // added explicitly.
    @StringListProperty(
        description =
            """
                <p>Priority list of all enabled factors. Only factors that are in this list can be used for authentication.
                The factors are offered in the configured order.</p>
                <p>Online factors (One-Touch and Online QR Code) must come before all other factors.
                It is recommended to include at least one offline factor.</p>
                <p>Available factors:
                  <ul>
                     <li><b>One-Touch</b>: a push message is sent to the user's mobile app, where it must be approved. This is an online factor and will
                         require device selection if the user has multiple devices.</li>
                     <li><b>Online QR Code</b>: a QR code is displayed in the browser, which has to be scanned by a mobile app and approved there. This
                         is an online factor. No prior device selection is required.</li>
                     <li><b>Passcode</b>: the device (mobile app or hardware token) generates a time-dependent code (OTP) that has to be entered manually
                         in the browser. This is an offline factor. No prior device selection is required.</li>
                     <li><b>Offline QR Code</b>: a QR code is displayed in the browser which has to be scanned by a mobile app or hardware token. The device
                         displays a code (OTP) that must be entered manually in the browser. This is an offline factor and will
                         require device selection if the user has multiple devices.</li>
                </ul></p>""",
        allowedValues = {"One-Touch", "Online QR Code", "Passcode",
            "Offline QR Code"},
        defaultValue = {"One-Touch", "Passcode", "Offline QR Code"},
        unique = true,
        minElements = 1,
        optional = true
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private List<String> factors;
    // Holds the field's name and is passed as the property key by validateFactors and
    // validateShortLivedQrCodeSettings. It must follow any rename of the field, or those checks
    // would read a different property.
    static final String FACTORS_PROPERTY = "factors";

    // Only stored and exposed through its getter here. Per the description, the default of 3 lets
    // three passcode checks fail and aborts on the fourth, and 0 aborts on the first failure.
    @IntegerProperty(
        description =
            "Defines the number of failed passcode checks that may occur before the flow is aborted. "
                + "Setting this value to <var>n</var> means that the flow is aborted on the <var>n + 1</var>st failed attempt. "
                + "This value must be less than \"Max Failed Logins\" in the \"Authentication Flows\" settings to be effective.",
        defaultValue = 3,
        minValue = 0,
        optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private int maxFailedPasscodeCheckAttempts;

    // Key used by requirePushToAllAndEnforceDeviceSelectionNotBothEnabled to read the flag and to
    // attach its error. Its value equals the field name below.
    static final String ENFORCE_DEVICE_SELECTION_FIELD = "enforceDeviceSelection";
    // Cannot be combined with enablePushToAll; the validator rejects a configuration in which both
    // are true.
    @BooleanProperty(
        description = "Defines if the device has to be selected even when there is only one selectable device.",
        defaultValue = "false",
        optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private boolean enforceDeviceSelection;

    // Key for the push-to-all flag in requirePushToAllAndEnforceDeviceSelectionNotBothEnabled; it
    // mirrors the field name.
    static final String PUSH_TO_ALL_FIELD = "enablePushToAll";
    // Read together with enforceDeviceSelection. Setting both to true fails validation, with the
    // error reported on the enforce-device-selection property.
    @BooleanProperty(
        displayName = "Enable Push-to-All",
        description =
            "<p>If Push-to-All is enabled for One-Touch, device selection is never required for One-Touch. "
                + "Push notifications are sent to all of a user's devices and authentication can be approved on any of the devices.</p>"
                + "<p>The combination of Push-to-All and \"Cooldown Period\" can result in push notifications being sent to devices "
                + "that are currently still in cooldown. However, those devices can not be used for successfully completing the authentication.</p>"
                + "<p>The combination of Push-to-All and \"Lock User on Fraud\" could have undesired effects, "
                + "because users might report fraud in legitimate use-cases.</p>",
        defaultValue = "false",
        optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private boolean enablePushToAll;

    // May stay unset, hence the @Nullable getter. It becomes mandatory while generateLoginId is
    // true, because requireMessageProviderIfGenerateLoginId rejects that combination when this
    // property has no value.
    @PluginProperty(
        displayName = "One-Touch Message Provider",
        description = "<p>Creates the message that will be displayed on the user's device when using One-Touch.\n"
            + "If no message provider is configured, only a title with the fixed translation key\n"
            + "\"airlock2fa.one-touch.authentication-title\" or its fallback value \"Login\" is used.</p>\n"
            + "<p>Using a custom Message Provider could prevent authentication with a smartwatch:\n"
            + "Because additional information is included, the app forces the user to scroll\n"
            + "through the message (which might not be supported by the watch).</p>",
        optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private Airlock2FAMessageProviderConfig messageProvider;
    // Public key for the One-Touch message provider property. It is used both to read the value
    // and as the property the login ID error is reported on.
    public static final String MESSAGE_PROVIDER_FIELD = "messageProvider";

    // Optional and independent of the login ID rules. No validator in this class ties it to any
    // other property, so leaving it unset is always accepted here.
    @PluginProperty(
        displayName = "QR Code Message Provider",
        description = """
            \t<p>Creates the message that will be displayed on the user's device when using Online QR Code or Offline QR Code factors.
            \tIf no message provider is configured, the default title of Futurae will be shown (without any additional information items).</p>
            \t<p>Note that the Login ID cannot be included because it is only available in the One-Touch Message Provider.</p>
            \t<p>Also, because of technical limitations, the title of Offline QR Codes is always the default title from Futurae, the configuration is ignored.</p>
            """,
        optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private Airlock2FAMessageProviderConfig qrCodeMessageProvider;

    // Gate for the three integer settings below. getShortLivedOnlineQrCodeSettings reads them only
    // while this flag is true and otherwise returns an empty Optional, so their values then have
    // no effect.
    @BooleanProperty(
        displayName = "Enable Short-Lived Online QR Codes",
        description =
            "<p>Whether to enable short-lived Online QR Codes. "
                + "Unlike regular Online QR Codes, these are refreshed regularly, allowing for shorter individual validities.</p>\n"
                + "<p>Shorter validities enhance security, since forwarding a QR code to victims and tricking them to scan "
                + "the QR code becomes more difficult if the available time window is small.</p>",
        defaultValue = "false",
        optional = true)
    @GroupProperty(groupIdentifier = "Short-Lived Online QR Code Settings")
    private boolean enableShortLivedOnlineQrCodes;

    // Lower bound 3 and default 10. The only other check that touches it in this class is the
    // delegated call in validateShortLivedQrCodeSettings.
    @IntegerProperty(
        displayName = "QR Code Validity [s]",
        description =
            "<p>The maximum amount of time in seconds for which an Online QR Code is valid after it is first displayed to\n"
                + "the end user (ignoring latency). This duration includes the time defined for the validity overlap.\n"
                + "It only limits the time for scanning the QR code, not for the confirmation or approval afterwards.</p>\n"
                + "<p><strong> Security Notice: The validity duration represents the attack window. Choosing a small validity makes\n"
                + "attacks more difficult, in cases where an attacker attempts to forward a QR code to a victim for scanning.</strong></p>\n"
                + "<p>This setting is only active if short-lived Online QR Codes are enabled.</p>",
        optional = true,
        defaultValue = 10,
        minValue = 3)
    @GroupProperty(groupIdentifier = "Short-Lived Online QR Code Settings")
    private int shortLivedQrCodeValidity;

    // Lower bound 2 and default 3. The half-validity rule in the description means that with the
    // default validity of 10 the overlap has to stay below 5; any cross-field check is left to the
    // delegated short-lived validator.
    @IntegerProperty(
        displayName = "QR Code Validity Overlap [s]",
        description =
            "<p>Defines the duration in seconds during which the previously displayed QR Code is still valid after being\n"
                + "replaced by the next QR code in sequence.</p>\n"
                + "<p>This provides time for pending requests to complete and ensures that a valid QR code is displayed at every\n"
                + "moment in time, provided that there are no network or performance issues.</p>\n"
                + "<p>The validity overlap must meet the following criteria:</p>\n"
                + "<ul>\n"
                + "<li>It must be smaller than half the overall validity of the QR code.</li>\n"
                + "<li>It must be larger than the Loginapp UI polling interval (1s) plus the network latency (IAM backend &rarr;\n"
                + "Loginapp UI plus Mobile Device &rarr; Futurae Backend).<br/>\n"
                + "Note that the polling interval may differ for custom user interfaces.</li>\n"
                + "</ul>\n"
                + "<p>This setting is only active if short-lived Online QR Codes are enabled.</p>",
        optional = true,
        defaultValue = 3,
        minValue = 2)
    @GroupProperty(groupIdentifier = "Short-Lived Online QR Code Settings")
    private int shortLivedQrCodeValidityOverlap;

    // Bounded to 30..120 with default 60. Its field name is passed as a string literal to the
    // short-lived validator, so that literal must change with any rename of this field.
    @IntegerProperty(
        displayName = "Session Timeout [s]",
        description =
            "<p>Maximum duration in seconds during which short-lived Online QR Codes are displayed until a session timeout occurs.</p>\n"
                +
                "<p>This setting is used exclusively for short-lived Online QR Codes. It has no effect if short-lived Online QR Codes are disabled.</p>",
        optional = true,
        defaultValue = 60,
        minValue = 30,
        maxValue = 120,
        exampleValues = {30, 60, 90})
    @GroupProperty(groupIdentifier = "Short-Lived Online QR Code Settings")
    private int shortLivedSessionTimeout;

    // Defaults to true while messageProvider has no default. A configuration that sets neither
    // property is therefore rejected by requireMessageProviderIfGenerateLoginId until a One-Touch
    // Message Provider is added or this flag is turned off.
    @BooleanProperty(
        description =
            "<p>If enabled, a random ID is generated and shown to the user during One-Touch authentication.</p>\n"
                + "<p>The ID is generated according to the pattern configured below.\n</p>\n"
                + "<p>The ID is shown on the Airlock 2FA device and on the login page, allowing the user to correlate the session.</p>\n"
                + "<p>The \"One-Touch Message Provider\" property must be configured for the Login ID to be displayed on the device.\n"
                + "The message provider can use the Login ID by configuring a dedicated value provider.</p>\n"
                + "<p>If the multi-numbered challenge feature is enabled on the Futurae service, \"Generate One-Touch Login ID\" should "
                + "be disabled. In that case, the Login ID does not provide any security\n"
                + "enhancement but severely impacts usability.</p>",
        defaultValue = "true",
        optional = true,
        displayName = GENERATE_LOGIN_ID_DISPLAY_NAME)
    @GroupProperty(groupIdentifier = LOGIN_ID_SETTINGS)
    private boolean generateLoginId;
    // Public key for the login ID flag, read by requireMessageProviderIfGenerateLoginId.
    public static final String GENERATE_LOGIN_ID_FIELD = "generateLoginId";
    public static final String GENERATE_LOGIN_ID_DISPLAY_NAME = "Generate One-Touch Login ID";

    // Validated by validateLoginIdPattern and compiled in afterConfigActivation whether or not
    // generateLoginId is enabled. An unusable pattern therefore fails configuration even when no
    // login ID is ever generated.
    @StringProperty(
        description =
            """
                If enabled through the Generate One-Touch Login ID property, an ID is generated and shown
                to the user during One-Touch authentication according to the pattern defined in this property.
                <p><b>Pattern syntax:</b><br/>
                <code>pattern = fix_part | random_part [fix_part | random_part]*</code><br/>
                <code>random_part = {alphabet_name:number_of_characters}</code><br/>
                <code>fix_part = any_string_without_'{'</code>
                </p>
                <p>The <code>alphabet_name</code> refers either to a built-in alphabet (see below)
                or to a custom alphabet defined in the separate <b>Alphabets</b> property below.
                </p>
                <p><b>Examples:</b><br/>
                <code>{digits:6}</code> &rarr; 482913<br/>
                <code>OTP-{digits:4}</code> &rarr; OTP-4821<br/>
                <code>{HEX:8}</code> (with HEX defined in the custom Alphabets property below) &rarr; A9F03C1B
                </p>
                <p>Built-in and ready-to-use alphabets are:</p>
                <ul>
                <li>"<code>digits</code>" all decimal digits (i.e. the characters 0123456790)</li>
                <li>"<code>lower26</code>" standard alphabet with 26 lowercase letters (i.e. the characters abcdefghijklmnopqrstuvwxyz)</li>
                <li>"<code>upper26</code>" standard alphabet with 26 uppercase letters (i.e. the characters ABCDEFGHIJKLMNOPQRSTUVWXYZ)</li>
                <li>"<code>alpha52</code>" standard alphabet with 26 upper- and 26 lowercase letters (i.e. the characters ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz)</li>
                <li>"<code>distinct</code>" distinct standard characters: digits, upper- and lowercase letter without the hard to distinguish '0,O,1,l,I'
                 (i.e. the characters 23456789abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ)</li>
                <li>"<code>DISTINCT</code>" distinct standard characters (with uppercase letters): digits and uppercase letter without the hard to distinguish '0,O,1,I'
                 (i.e. the characters 23456789ABCDEFGHJKLMNPQRSTUVWXYZ)</li>
                <li>"<code>extended</code>" contains most of the characters visible on a computer keyboard without the hard to distinguish '0,O,1,l,I'
                 (i.e. the characters +-.,:;$<>()[]{}%&!?/*@#=_23456789abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ)<br/>
                <b>NOTE:</b> Characters in this pattern do not pass the input filter for tokens (OTP, SMS, and alike).
                 Choose a different pattern for tokens or relax the corresponding pattern (in the Loginapp's security settings). Characters may be blocked by a WAF deny rule.</li>
                </ul><p><b>Using custom alphabets:</b><br/>
                1. Define an alphabet in the <b>Alphabets</b> property below.<br/>
                2. Reference it in the pattern using <code>{alphabet_name:number_of_characters}</code> where the <alphabet_name> is the key of the alphabet in the Alphabets property.
                </p>
                <p><b>NOTE:</b> A pattern that results in a very long Login ID may negatively impact usability.
                It may also cause issues when generating the push message, as push messages are limited in length.
                To avoid rejection by Futurae during authentication, do not use special characters (e.g. from the 'extended' alphabet).</p>
                """,
        exampleValues = {"{digits:6}", "{DISTINCT:4}", "OTP-{digits:4}"},
        defaultValue = "{digits:6}",
        displayName = "Pattern",
        optional = true)
    @GroupProperty(groupIdentifier = LOGIN_ID_SETTINGS)
    private String loginIdPattern;
    // Key used by validateLoginIdPattern both to read the pattern and to report a pattern error.
    private static final String LOGIN_ID_PATTERN_FIELD = "loginIdPattern";

    // Names custom alphabets that the pattern can reference by key. At validation time each entry
    // is rebuilt from its plugin's "characters" value in getLoginIdAlphabets; after activation,
    // this framework-filled map is used directly.
    @PluginMapProperty(
        description =
            """
                A map of custom alphabets that can be referenced in the <b>Pattern</b> property.
                <p><b>How it works:</b><br/>
                The map key defines the <code>alphabet_name:number_of_characters</code>.<br/>
                The plugin (alphabet) defines the characters used for sampling during random generation.<br/>
                The alphabet can then be referenced in the Pattern property above using <code>{alphabet_name:number_of_characters}</code>.
                </p>
                <p><b>Example configuration:</b><br/>
                Key (alphabet_name): <code>HEX</code><br/>
                Plugin: Alphabet with the following characters <code>0123456789ABCDEF</code>
                </p>
                <p><b>Example usage in the Pattern property above:</b><br/>
                <code>{HEX:8}</code> &rarr; A9F03C1B<br/>
                <code>OTP-{HEX:6}</code> &rarr; OTP-4F9A2C
                </p>
                """,
        displayName = "Alphabets",
        optional = true)
    @GroupProperty(groupIdentifier = LOGIN_ID_SETTINGS)
    private Map<String, Alphabet> loginIdAlphabets;
    // Key used to read the alphabet map in getLoginIdAlphabets and to run
    // validateLoginIdAlphabets.
    private static final String LOGIN_ID_ALPHABETS_FIELD = "loginIdAlphabets";
    // Not a configured property: it is set only by afterConfigActivation, so it is null on
    // instances where that hook has not run, including those made through the builder.
    private SecretStringGenerator loginIdGenerator;

    // Each of these five tag lists applies to exactly one way of completing the step; the step
    // picks the list that matches the factor the user actually used. This class only stores and
    // returns them.
    @PluginListProperty(
        description = "Additional success tags to be granted if the step is completed using One-Touch.",
        displayName = "Tags On Successful One-Touch", optional = true)
    @GroupProperty(groupIdentifier = "Tags/Guards")
    private List<TagConfig> tagsOnSuccessfulOneTouch;

    @PluginListProperty(
        description = "Additional success tags to be granted if the step is completed using online QR Code.",
        displayName = "Tags On Successful Online QR Code", optional = true)
    @GroupProperty(groupIdentifier = "Tags/Guards")
    private List<TagConfig> tagsOnSuccessfulOnlineQrCode;

    @PluginListProperty(
        description = "Additional success tags to be granted if the step is completed using passcode.",
        displayName = "Tags On Successful Passcode Check", optional = true)
    @GroupProperty(groupIdentifier = "Tags/Guards")
    private List<TagConfig> tagsOnSuccessfulPasscodeCheck;

    @PluginListProperty(
        description = "Additional success tags to be granted if the step is completed using Offline QR Code.",
        displayName = "Tags On Successful Offline QR Code", optional = true)
    @GroupProperty(groupIdentifier = "Tags/Guards")
    private List<TagConfig> tagsOnSuccessfulOfflineQrCode;

    // Grouped under Advanced Settings rather than with the four factor-specific tag lists in
    // Tags/Guards.
    @PluginListProperty(
        description = "Additional success tags to be granted if the step is completed using bypass.",
        displayName = "Tags On Successful Bypass", optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private List<TagConfig> tagsOnSuccessfulBypass;

    // Builds a new priority object on each call by mapping every configured display name through
    // Airlock2FAFactor.ofDisplayName, keeping list order. With the default list, the result ranks
    // One-Touch, then Passcode, then Offline QR Code.
    public Airlock2FAFactorPriority getFactorPriority() {
        return new Airlock2FAFactorPriority(
            factors.stream().map(
                f -> Airlock2FAFactor.ofDisplayName(f)).toList()
        );
    }

    // Lombok generates a builder over these parameters. Parameters left unset on the builder
    // arrive as null, 0 or false, and the constructor assigns them as given, so the defaultValue
    // of the property annotations does not apply on this path.
    @Builder
    private Airlock2FAUserFactorAuthenticationStepConfig(FlowConditionConfig skipCondition,
        FlowConditionConfig preCondition, boolean requiresActivation, List<TagConfig> tagsOnSuccess,
        @Nullable StepIdConfig stepId, List<InteractiveGotoTargetConfig> interactiveGotoTargets,
        List<DynamicStepActivationConfig> dynamicStepActivations, Map<String, StepIdConfig> onFailureGotos,
        List<ValueMapProviderConfig> customResponseAttributes,
        List<ValueMapProviderConfig> customFailureResponseAttributes, Airlock2FASettings airlock2faSettings,
        List<String> factors, boolean generateLoginId, String loginIdPattern,
        Map<String, Alphabet> loginIdAlphabets, int maxFailedPasscodeCheckAttempts, boolean enforceDeviceSelection,
        boolean enablePushToAll, Airlock2FAMessageProviderConfig messageProvider,
        Airlock2FAMessageProviderConfig qrCodeMessageProvider, List<TagConfig> tagsOnSuccessfulOneTouch,
        List<TagConfig> tagsOnSuccessfulOnlineQrCode, List<TagConfig> tagsOnSuccessfulPasscodeCheck,
        List<TagConfig> tagsOnSuccessfulOfflineQrCode, List<TagConfig> tagsOnSuccessfulBypass,
        boolean respectCooldownPeriod, boolean enableShortLivedOnlineQrCodes, int shortLivedQrCodeValidity,
        int shortLivedQrCodeValidityOverlap, int shortLivedSessionTimeout) {
        // The shared step settings go to the superclass, including respectCooldownPeriod and
        // airlock2faSettings, which this class does not keep in its own fields.
        super(skipCondition, preCondition, requiresActivation, tagsOnSuccess, stepId, interactiveGotoTargets,
            dynamicStepActivations, onFailureGotos, customResponseAttributes, customFailureResponseAttributes,
            airlock2faSettings, respectCooldownPeriod);
        // Plain assignments with no checks: none of the static validators below runs when an
        // instance is built here, and loginIdGenerator is left unset.
        this.factors = factors;
        this.maxFailedPasscodeCheckAttempts = maxFailedPasscodeCheckAttempts;
        this.enforceDeviceSelection = enforceDeviceSelection;
        this.enablePushToAll = enablePushToAll;
        this.messageProvider = messageProvider;
        this.generateLoginId = generateLoginId;
        this.loginIdPattern = loginIdPattern;
        this.loginIdAlphabets = loginIdAlphabets;
        this.qrCodeMessageProvider = qrCodeMessageProvider;
        this.tagsOnSuccessfulOneTouch = tagsOnSuccessfulOneTouch;
        this.tagsOnSuccessfulOnlineQrCode = tagsOnSuccessfulOnlineQrCode;
        this.tagsOnSuccessfulPasscodeCheck = tagsOnSuccessfulPasscodeCheck;
        this.tagsOnSuccessfulOfflineQrCode = tagsOnSuccessfulOfflineQrCode;
        this.tagsOnSuccessfulBypass = tagsOnSuccessfulBypass;
        this.enableShortLivedOnlineQrCodes = enableShortLivedOnlineQrCodes;
        this.shortLivedQrCodeValidity = shortLivedQrCodeValidity;
        this.shortLivedQrCodeValidityOverlap = shortLivedQrCodeValidityOverlap;
        this.shortLivedSessionTimeout = shortLivedSessionTimeout;
    }

    // Reads effective values rather than the fields, because it runs against the raw
    // PluginConfiguration before any instance is populated. The error is attached to the message
    // provider property so that it points at what has to be added.
    @ConfigurationValidator
    public static void requireMessageProviderIfGenerateLoginId(
        PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
        Environment valEnv)
        throws ConfigurationException {
        boolean generateLoginId = BooleanPropertyValueReader.effectiveBooleanPropertyValue(
            config, GENERATE_LOGIN_ID_FIELD,
            env, context);
        PluginConfiguration messageProviderConfig = PluginPropertyValueReader.effectivePluginPropertyValue(
            config, Airlock2FAUserFactorAuthenticationStepConfig.MESSAGE_PROVIDER_FIELD, env,
            context);
        // Only the pairing of an enabled login ID with no provider fails. A disabled login ID
        // passes with or without a provider, and an enabled login ID passes once a provider is
        // configured.
        if (generateLoginId && messageProviderConfig == null) {
            throw new PropertyConstraintViolationException(Airlock2FAUserFactorAuthenticationStepConfig.MESSAGE_PROVIDER_FIELD,
                config, env, context,
                "If a Login ID is used, a One-Touch Message Provider must be configured for the Login ID to be displayed on the device. "
                    +
                    "The message provider can use the Login ID by configuring a dedicated value provider.");
        }
    }

    // Prevents a contradictory device policy: push-to-all removes One-Touch device selection,
    // while the other flag demands a selection even for a single device.
    @ConfigurationValidator
    public static void requirePushToAllAndEnforceDeviceSelectionNotBothEnabled(
        PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
        Environment valEnv)
        throws ConfigurationException {
        boolean pushToAll = BooleanPropertyValueReader.effectiveBooleanPropertyValue(
            config, PUSH_TO_ALL_FIELD,
            env, context);
        boolean enforceDeviceSelection =
            BooleanPropertyValueReader.effectiveBooleanPropertyValue(
                config, ENFORCE_DEVICE_SELECTION_FIELD,
                env, context);
        // Throws only when both effective values are true; any other combination of the two flags
        // is accepted.
        if (pushToAll && enforceDeviceSelection) {
            throw new PropertyConstraintViolationException(
                Airlock2FAUserFactorAuthenticationStepConfig.ENFORCE_DEVICE_SELECTION_FIELD, config, env, context,
                "Push-to-All and Enforce Device Selection cannot both be enabled.");
        }
    }

    // The factor rules themselves sit in Airlock2FASettings.validateFactors. This method supplies
    // the key of this class's factor list so that the shared check reads and reports on the right
    // property.
    @ConfigurationValidator
    public static void validateFactors(
        PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
        Environment valenv) throws ConfigurationException {
        Airlock2FASettings.validateFactors(
            config, FACTORS_PROPERTY, env, context);
    }

    // Delegates all short-lived QR code checks. It passes the session timeout field name as a
    // literal and the factor list key wrapped in Optional, so the shared validator can read both
    // from this configuration.
    @ConfigurationValidator(localOnly = true)
    public static void validateShortLivedQrCodeSettings(
        PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext ctx,
        Environment vEnv) throws ConfigurationException {
        Airlock2FAShortLivedQrCodeConfigValidator.runShortLivedSettingsValidation(
            "shortLivedSessionTimeout", Optional.of(FACTORS_PROPERTY), config, env, ctx);
    }

    @ConfigurationValidator
    public static void validateLoginIdAlphabets(
        PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
        Environment valEnv)
        throws ConfigurationException {
        // Delegates checking of the custom alphabet map, identified by its property key, to the
        // string generator helper.
        StringGeneratorHelper.validateAlphabets(config, env, context, LOGIN_ID_ALPHABETS_FIELD);
    }

    // Compiles the pattern once with the same helper used at activation and then discards the
    // result. Any failure to build the generator surfaces here as a constraint violation on the
    // pattern property instead of failing later during activation.
    @ConfigurationValidator
    public static void validateLoginIdPattern(
        PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
        Environment valEnv)
        throws ConfigurationException {
        String loginIdPattern = StringPropertyValueReader.effectiveStringConfigValue(
            config, LOGIN_ID_PATTERN_FIELD, env, context);
        // The custom alphabets are read from the raw configuration so that a pattern referring to
        // one of them can be checked before any instance exists.
        Map<String, Alphabet> loginIdAlphabets = getLoginIdAlphabets(config, env, context);
        try {
            createExtendedStringGenerator(loginIdPattern, loginIdAlphabets);
        } catch (InitializeException | StringGeneratorRuntimeException e) {
            throw new PropertyConstraintViolationException(LOGIN_ID_PATTERN_FIELD,
                config, env, context, e.getMessage());
        }
    }

    // Converts the map of alphabet plugin configurations into Alphabet objects, keeping each key
    // unchanged and reading each value's "characters" property. An empty plugin map yields an
    // empty result, and iteration order is not preserved because the result is a HashMap.
    private static Map<String, Alphabet> getLoginIdAlphabets(
        PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
        throws PropertyTypeMismatchException {
        Map<String, PluginConfiguration> val = PluginMapPropertyValueReader.effectivePluginMapPropertyValue(
            config, LOGIN_ID_ALPHABETS_FIELD, env, context);
        Map<String, Alphabet> alphabets = new HashMap<>();
        for (Map.Entry<String, PluginConfiguration> entry : val.entrySet()) {
            alphabets.put(
                entry.getKey(),
                new Alphabet(
                    StringPropertyValueReader.effectiveStringConfigValue(
                        entry.getValue(),
                        "characters",
                        env,
                        context)));
        }
        return alphabets;
    }

    // Runs once configuration is active and compiles the login ID generator from the populated
    // fields. Until it returns, getLoginIdGenerator yields null.
    @AfterConfigActivation
    void afterConfigActivation()
        throws InitializeException {
        try {
            loginIdGenerator = createExtendedStringGenerator(loginIdPattern, loginIdAlphabets);
        } catch (StringGeneratorRuntimeException e) {
            throw new InitializeException(e.getMessage());
        }
    }

    // Shared by validation and activation so that both go through one construction path: the
    // pattern and the alphabet map are handed to the ExtendedStringGenerator builder, and build()
    // produces the generator.
    private static ExtendedStringGenerator createExtendedStringGenerator(
        String loginIdPattern, Map<String, Alphabet> loginIdAlphabets)
        throws InitializeException, StringGeneratorRuntimeException {
        return PluginPropertyBuilderInitializer
            .builder(ExtendedStringGenerator.ExtendedStringGeneratorBuilder.class)
            .pattern(loginIdPattern)
            .alphabets(loginIdAlphabets)
            .build();
    }

    // Per the property description, the abort happens on attempt value plus one; the step counts
    // failed passcode checks against this number.
    public int getMaxFailedPasscodeCheckAttempts() {
        return maxFailedPasscodeCheckAttempts;
    }

    public boolean isEnforceDeviceSelection() {
        return enforceDeviceSelection;
    }

    public boolean isEnablePushToAll() {
        return enablePushToAll;
    }

    // Null when no One-Touch Message Provider is configured, which validation permits only while
    // generateLoginId is false.
    @Nullable
    public Airlock2FAMessageProviderConfig getMessageProvider() {
        return messageProvider;
    }

    // Null when no QR code message provider is configured; no rule in this class requires one.
    @Nullable
    public Airlock2FAMessageProviderConfig getQrCodeMessageProvider() {
        return qrCodeMessageProvider;
    }

    public boolean isGenerateLoginId() {
        return generateLoginId;
    }

    // Returns the generator built in afterConfigActivation; it stays null when that hook has not
    // run.
    public SecretStringGenerator getLoginIdGenerator() {
        return loginIdGenerator;
    }

    public List<TagConfig> getTagsOnSuccessfulOneTouch() {
        return tagsOnSuccessfulOneTouch;
    }

    public List<TagConfig> getTagsOnSuccessfulOnlineQrCode() {
        return tagsOnSuccessfulOnlineQrCode;
    }

    public List<TagConfig> getTagsOnSuccessfulPasscodeCheck() {
        return tagsOnSuccessfulPasscodeCheck;
    }

    public List<TagConfig> getTagsOnSuccessfulOfflineQrCode() {
        return tagsOnSuccessfulOfflineQrCode;
    }

    public List<TagConfig> getTagsOnSuccessfulBypass() {
        return tagsOnSuccessfulBypass;
    }

    // Creates a fresh settings object on each call while the flag is enabled, passing validity,
    // overlap and session timeout in that order; with the defaults that is 10, 3 and 60. When the
    // flag is disabled, the three integers are ignored and the result is empty.
    public Optional<Airlock2FAShortLivedOnlineQrCodeSettings> getShortLivedOnlineQrCodeSettings() {
        return enableShortLivedOnlineQrCodes
            ? Optional.of(Airlock2FAShortLivedOnlineQrCodeSettings.shortLivedOnlineQrCodeSettings(
                shortLivedQrCodeValidity,
                shortLivedQrCodeValidityOverlap,
                shortLivedSessionTimeout))
            : Optional.empty();
    }
}
