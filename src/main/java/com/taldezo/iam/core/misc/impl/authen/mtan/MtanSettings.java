/*
 * Holds the global mTAN/SMS settings as an annotated configuration bean: the plugin framework
 * reads each annotated field's metadata (group, default, limits) and fills the fields, while
 * Lombok supplies the getters, a builder and both constructors. Two static methods marked as
 * configuration validators check rules that span several properties or need parsing, working on
 * the raw `PluginConfiguration` rather than on a built instance. A few hand-written getters
 * replace the Lombok ones to convert stored values: seconds into a `Duration`, and a country code
 * string with an optional leading plus into a `CountryCallingCode`. `isCredentialBased` reports
 * the runtime type of the configured handler.
 */
package com.taldezo.iam.core.misc.impl.authen.mtan;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.core.domain.model.phone.CountryCallingCode;
import com.taldezo.iam.core.domain.model.sms.validation.OriginatorValidator;
import com.taldezo.iam.core.misc.authen.SecretStringGenerator;
import com.taldezo.iam.core.misc.impl.authen.ExtendedStringGenerator;
import com.taldezo.iam.core.misc.sms.SmsGateway;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Lombok's class-level getter skips any property that already has a hand-written method of the
 * same name, so `getOtpValidity`, `getNotificationSmsTemplate` and `getDefaultCountryCode` below
 * take the place of the generated accessors. The group names in `groupSequence` and `openGroups`
 * must match the `groupIdentifier` strings on the fields exactly.
 */
@Getter
@Plugin(
		displayName = "MTAN/SMS Settings",
		description = """
					<p>Settings related to mTAN/SMS (authentication, self-registration, administration, etc.). These settings are used by
					various components in Airlock IAM.</p>
					<p>Loginapp flows typically have step-specific mTAN settings and only refer to these global settings if plugins with
					"(based on mTAN Settings)" in the name are used.</p>"""
)
@Groups(
		groupSequence = {"Basic Settings", MtanSettings.TOKEN_ADMIN, MtanSettings.AUTHENTICATION_SETTINGS,
				MtanSettings.SELF_SERVICES, "Advanced Settings"},
		openGroups = {"Basic Settings", MtanSettings.TOKEN_ADMIN}
)
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class MtanSettings {

	// Used both in the class-level `@Groups` list and in each field's `@GroupProperty`, so
	// renaming it here moves every field in the group along with it.
	public static final String AUTHENTICATION_SETTINGS = "Authentication";
	public static final String SELF_SERVICES = "Self Services";

	// The trailing space is part of the identifier, and the fields refer to the constant rather
	// than retyping it. A literal written without the space would not match this group.
	public static final String TOKEN_ADMIN = "MTAN Token Administration ";

	// Required handler. `isCredentialBased` tests its concrete class, so swapping in another
	// handler type changes that method's answer.
	@PluginProperty(
			optional = false,
			description = """
					<p>An mTAN handler retrieves, creates and updates MTAN number tokens.</p>
					<ul>
						<li>in the mTAN/SMS Authenticator</li>
						<li>in the Adminapp</li>
						<li>in Service Container tasks</li>
						<li>in flow steps if the settings "based on mTAN Settings" are used</li>
						<li>for the <tt>/protected/my/tokens/mtan/</tt> REST endpoints if the settings "based on mTAN Settings" are used.</li>
					</ul></p>""",
			displayName = "mTAN Handler"
	)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private MtanHandler mtanHandler;
	// Must stay equal to the field identifier above, because property lookups address fields by
	// this string.
	public static final String MTAN_HANDLER_FIELD = "mtanHandler";

	@PluginProperty(
			description = """
                        <p>The SMS gateway used to send messages.</p>
                        <p>This property is used for the following:
                        <ul>
                        	<li>in the mTAN/SMS Authenticator</li>
                        	<li>in the Adminapp</li>
                        	<li>in flow steps if the settings "based on mTAN Settings" are used</li>
                        	<li>for the <tt>/protected/my/tokens/mtan/</tt> REST endpoints if the settings "based on mTAN Settings" are used.</li>
                        </ul></p>""",
			optional = false
	)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private SmsGateway smsGateway;
	// `validateConfiguration` uses this name both to read the gateway's nested plugin
	// configuration and to name the property in its error.
	public static final String SMS_GATEWAY_FIELD = "smsGateway";

	// Checked when the configuration is loaded by `validateOriginator`, which rejects values the
	// default `OriginatorValidator` does not accept.
	@StringProperty(
			description = """
					<p>The originator that is displayed for the SMS messages (instead of the phone number).</p>
					<p>There may be restrictions on the originator imposed by the SMS gateway service and by local law.</p>
					<p>The format of the originator must be one of:</p>
					<ul>
						<li>Numeric characters only, optionally prefixed with a plus sign '+', at most 16 characters</li>
						<li>Alphanumeric characters, at most 11 characters</li>
					</ul>
					The allowed characters might depend on the SMS gateway provider.</p>
					<p>This property is used for the following:
					<ul>
						<li>in the mTAN/SMS Authenticator</li>
						<li>in the Adminapp</li>
						<li>in flow steps if the settings "based on mTAN Settings" are used</li>
						<li>for the <tt>/protected/my/tokens/mtan/</tt> REST endpoints if the settings "based on mTAN Settings" are used.</li>
					</ul></p>""",
			optional = false,
			displayName = "Originator",
			exampleValues = {"Airlock"}
	)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private String originatorName;
	// Private because only `validateOriginator` reads the originator by name, and it must match
	// the field identifier.
	private static final String ORIGINATOR_FIELD = "originatorName";

	@BooleanProperty(
			description = """
					<p>If enabled, SMS messages are sent as 'flash SMS' by default. A flash message is shown directly on the mobile phone display.</p>
					<p><b>Note:</b> If the per-user setting is set, it takes precedence as long as a value is set for a user.
					If it is empty or not set, this default value is used.</p>
					<p><b>Note:</b> This has to be supported by the SMS gateway. Some recipients
					might have not be able to receive flash messages.</p>
					<p>This property is used for the following:
					<ul>
						<li>in the mTAN/SMS Authenticator</li>
						<li>in the Adminapp</li>
						<li>in flow steps if the settings "based on mTAN Settings" are used</li>
						<li>for the <tt>/protected/my/tokens/mtan/</tt> REST endpoints if the settings "based on mTAN Settings" are used.</li>
					</ul></p>""",
			optional = true,
			defaultValue = "false"
	)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private boolean useFlashMessages;

	// Stored as a raw string. `getDefaultCountryCode` strips one leading plus sign before parsing,
	// so "41" and "+41" give the same calling code.
	@StringProperty(
			description = """
					<p>Default country code to be used if a phone number does not contain a country code.
					<p>This property is used for the following:
					<ul>
						<li>in the mTAN/SMS Authenticator</li>
						<li>in the Adminapp</li>
						<li>in flow steps if the settings "based on mTAN Settings" are used</li>
						<li>for the <tt>/protected/my/tokens/mtan/</tt> REST endpoints if the settings "based on mTAN Settings" are used.</li>
					</ul></p>""",
			minLength = 1,
			maxLength = 3,
			suggestedValues = {"41", "39", "49", "423"},
			optional = true,
			defaultValue = "41"
	)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private String defaultCountryCode;

	// If unset, the framework falls back to `ExtendedStringGenerator`. `validateConfiguration`
	// still checks the nested configuration for null when new-number notification is enabled.
	@PluginProperty(
			displayName = "OTP Generator",
			description = """
					<p>The string generator plugin to generate the OTP token.</p>
					<p>This property is used for the following:
					<ul>
						<li>in the mTAN/SMS Authenticator</li>
						<li>in the Adminapp</li>
						<li>in flow steps if the settings "based on mTAN Settings" are used</li>
						<li>for the <tt>/protected/my/tokens/mtan/</tt> REST endpoints if the settings "based on mTAN Settings" are used.</li>
					</ul></p>""",
			optional = true,
			defaultValue = ExtendedStringGenerator.class
	)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private SecretStringGenerator otpGenerator;
	// Read by `validateConfiguration` to fetch the generator's nested plugin configuration and
	// used as the property name in its error.
	public static final String OTP_GENERATOR_FIELD = "otpGenerator";

	// Zero masks every digit. A value of at least the number's length shows them all, hence the
	// default of 100.
	@IntegerProperty(
			description = """
					<p>Defines the number of phone number digits that are displayed to the user or the administrator.</p>
					<p>If the value is zero, all digits are masked, if it is large enough (e.g. 100), all digits are visible.
					Example: if set to 3, logged number looks like ********965.</p>
					<p>This property is used for the following:
					<ul>
						<li>in the mTAN/SMS Authenticator</li>
						<li>in the Adminapp</li>
						<li>in flow steps if the settings "based on mTAN Settings" are used</li>
						<li>for the <tt>/protected/my/tokens/mtan/</tt> REST endpoints if the settings "based on mTAN Settings" are used.</li>
					</ul></p>""",
			minValue = 0,
			exampleValues = {0, 3, 100},
			optional = true,
			defaultValue = 100
	)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private int visiblePhoneNumberDigits;

	// Nullable because the property is optional and has no default value.
	@StringProperty(
			optional = true,
			description = """
					<p>The message template can be defined in the string resource files, to enable
					language-specific messages to be sent to the user.</p>
					<p>This property is only used in the mTAN/SMS Authenticator and for the
					<tt>/protected/my/tokens/mtan/</tt> REST endpoints if the settings "based on mTAN Settings" are used.</p>""",
			exampleValues = {"sms-authenticator.default-message"}
	)
	@GroupProperty(groupIdentifier = AUTHENTICATION_SETTINGS)
	@Nullable private String messageTemplateKey;

	@BooleanProperty(
			optional = true,
			description = """
					<p>If enabled the case of characters is ignored when checking OTP tokens.</p>
					<p>This property is used for the following:
					<ul>
						<li>in the mTAN/SMS Authenticator</li>
						<li>in flow steps if the settings "based on mTAN Settings" are used</li>
						<li>for the <tt>/protected/my/tokens/mtan/</tt> REST endpoints if the settings "based on mTAN Settings" are used.</li>
					</ul></p>""",
			defaultValue = "false"
	)
	@GroupProperty(groupIdentifier = AUTHENTICATION_SETTINGS)
	private boolean ignoreTokenCase;

	// Zero turns retransmission off, which also makes `retransmitSameToken` irrelevant.
	@IntegerProperty(
			optional = true,
			defaultValue = 0,
			minValue = 0,
			description = """
				<p>Maximum number of times an OTP token may be requested to be retransmitted during one authentication
				process. The authentication is aborted if this limit is exceeded. Token retransmissions are disabled
				if this value is 0. Restricting this value to a small number prevents the abusive use of SMS delivery.</p>
				<p>This property is only used in the mTAN/SMS Authenticator and the mTAN Authentication Step
				if the settings "based on mTAN Settings" are used.</p>""",
			exampleValues = {0, 1, 3, 5}
	)
	@GroupProperty(groupIdentifier = AUTHENTICATION_SETTINGS)
	private int maxTokenRetransmissions;

	@BooleanProperty(
			optional = true,
			defaultValue = "false",
			description = """
					<p>If token retransmissions are enabled this sets whether the OTP token should be retransmitted or whether a new
					OTP should be generated for each retransmission.Setting this property to<code>true</code> is less secure but
					helps avoiding erroneous user input when the initial OTP is received before retransmission.</p>
					<p>This property is only used in the mTAN/SMS Authenticator and the mTAN Authentication Step
					if the settings "based on mTAN Settings" are used.</p>"""
	)
	@GroupProperty(groupIdentifier = AUTHENTICATION_SETTINGS)
	private boolean retransmitSameToken;

	// Stored as whole seconds and exposed only as a `Duration` through `getOtpValidity`. The
	// minimum of 1 keeps the duration positive, and the default 300 becomes five minutes.
	@IntegerProperty(
			displayName = "OTP Validity [s]",
			optional = true,
			defaultValue = 300,
			minValue = 1,
			description = """
					<p>Determines how long the OTP is valid (in seconds).</p>
					<p>This property is only used in the mTAN/SMS Authenticator and for the
					<tt>/protected/my/tokens/mtan/</tt> REST endpoints if the settings "based on mTAN Settings" are used.</p>""",
			exampleValues = {60, 300, 600}
	)
	@GroupProperty(groupIdentifier = AUTHENTICATION_SETTINGS)
	private int otpValidity;

	// Counts retries, not attempts: a value of 2 allows three token entries in total.
	@IntegerProperty(
			optional = true,
			defaultValue = 0,
			minValue = 0,
			description = """
					<p>The number of times a user may retry after a wrong token is entered before
					the authentication process is aborted.</p>
					<p>If set to zero (the default), only one attempt is possible for each token. This is more secure
					but may increase costs (if sending a token is costly) and negatively affects usability. Setting this
					value to <code>n</code> means that the user has <code>n+1</code> tries in total.</p>
					<p>This property is only used in the mTAN/SMS Authenticator and the mTAN Authentication Step
					if the settings "based on mTAN Settings" are used.</p>""",
			exampleValues = {0, 3, 5}
	)
	@GroupProperty(groupIdentifier = AUTHENTICATION_SETTINGS)
	private int maxTokenRetries;

	// The annotation may name a constant declared further down, because it is a compile-time
	// constant of the same class.
	@BooleanProperty(
			displayName = ALLOW_PHONE_NUMBER_CHANGE_DISPLAY_NAME,
			optional = true,
			defaultValue = "false",
			description = """
					<p>If enabled, the user may change an already registered mobile phone number by starting
					the registration process for mobile phone numbers.
					If disabled (the default), changing an already registered number is not possible.</p>
					<p>This property is only used for the <tt>/protected/my/tokens/mtan/</tt> REST endpoints if the settings "based on mTAN Settings" are used.</p>"""
	)
	@GroupProperty(groupIdentifier = SELF_SERVICES)
	private boolean allowPhoneNumberChange;
	public static final String ALLOW_PHONE_NUMBER_CHANGE_DISPLAY_NAME = "Allow Phone Number Change";

	// Nullable so that a missing property can mean no regex check on the entered number. The
	// framework compiles the configured string into a `Pattern`.
	@RegexProperty(
			optional = true,
			description = """
					<p>If enabled the phone number entered by the user is matched against this regular expression. This regex
					match takes place after (optional) normalization. Using with normalization allows to check for simpler rules,
					because it means that the number is already transformed into the international form without spaces,
					e.g. "+41761234567".<p>
					<p>E.g. to only allow Swiss numbers, set the default Country Code to 41, and validate the resulting number with
					<code>\\+41(\\d){9,9}</code></p>
					<p>This property is only used for the <tt>/protected/my/tokens/mtan/</tt> REST endpoints if the settings "based on mTAN Settings" are used.</p>"""
	)
	@GroupProperty(groupIdentifier = SELF_SERVICES)
	@Nullable private Pattern phoneNumberValidationRegex;

	// This and the next flag default to true, unlike the other boolean settings, so mTAN stays
	// selectable unless it is turned off explicitly.
	@BooleanProperty(
			optional = true,
			defaultValue = "true",
			description = "Disable to prevent mTAN from being selected as active authentication method."
	)
	@GroupProperty(groupIdentifier = TOKEN_ADMIN)
	private boolean mayBeSelectedAsAuthMethod;
	@BooleanProperty(
			optional = true,
			defaultValue = "true",
			description = "Disable to prevent mTAN/SMS from being selected as the next (migration) authentication method."
	)
	@GroupProperty(groupIdentifier = TOKEN_ADMIN)
	private boolean mayBeSelectedAsNextAuthMethod;

	@BooleanProperty(
			optional = true,
			defaultValue = "false",
			description = "Enable to make the mTAN data editable by the admin."
	)
	@GroupProperty(groupIdentifier = TOKEN_ADMIN)
	private boolean adminMayEditPhoneNumber;

	// Turning this on makes `validateConfiguration` require a notification template, an SMS
	// gateway and an OTP generator.
	@BooleanProperty(
			optional = true,
			defaultValue = "false",
			description = """
					Set to true to send a notification SMS to the new number when a phone number is changed or registered by an administrator. The message is defined by the property "Notification SMS Template". If the template contains the "$TOKEN$"-variable, it is replaced by a randomly generated OTP that can be verified by the administrator."""
	)
	@GroupProperty(groupIdentifier = TOKEN_ADMIN)
	private boolean notifyNewNumber;
	// Private lookup key read by `validateConfiguration`. It must match the field identifier.
	private static final String NOTIFY_NEW_NUMBER_FIELD = "notifyNewNumber";

	// Optional with no default, so it can be null. The hand-written getter makes that visible
	// through `@Nullable`.
	@StringProperty(
			optional = true,
			displayName = "Notification SMS Template",
			description = """
					<p>Message template for the notification SMS. Defining this property enables the "Send Test SMS" button on the mTAN detail view on the user page. If the property "Notify New Number" is enabled, it is also used for the SMS that is sent to a new or changed phone number.</p><p>If the template contains the "$TOKEN$"-variable, it is replaced by a randomly generated OTP that can be verified by the administrator.</p>"""
	)
	@GroupProperty(groupIdentifier = TOKEN_ADMIN)
	private String notificationSmsTemplate;
	// Used by `validateConfiguration` to read the template's raw string value.
	private static final String NOTIFICATION_SMS_TEMPLATE_FIELD = "notificationSmsTemplate";

	// Enforces the prerequisites of new-number notification on the unbuilt configuration, reading
	// effective values for the given environment and context. The checks run in a fixed order
	// (template, then gateway, then generator), so only the first missing piece is reported and
	// the others surface on later runs. When notification is off or unset, nothing is checked and
	// the method returns normally.
	@ConfigurationValidator
	public static void validateConfiguration(PluginConfiguration config, ConfigurationEnvironment env,
											 ConfigurationContext context, Environment validationEnvironment)
				throws PropertyConstraintViolationException, PropertyTypeMismatchException {
		// The effective value is a boxed `Boolean` and may be null, which the condition below
		// treats the same as false.
		Boolean sendOtpToNewNumber = BooleanPropertyValueReader.effectiveBooleanPropertyValue(config, NOTIFY_NEW_NUMBER_FIELD, env, context);
		// Raw configured text. `StringUtils.isEmpty` below rejects both a null and a zero-length
		// template.
		String otpMessageTemplate = config.getSimplePropertyConfigurationValue(NOTIFICATION_SMS_TEMPLATE_FIELD, env, context);
		// Null when no generator configuration can be resolved. It is only inspected if
		// notification is enabled and the earlier two checks pass.
		PluginConfiguration generatorConfig = config.getPluginPropertyConfigurationValue(OTP_GENERATOR_FIELD, env, context);
		PluginConfiguration smsGatewayConfig = config.getPluginPropertyConfigurationValue(SMS_GATEWAY_FIELD, env, context);
		// Example: with notification true, template "Code: $TOKEN$" and no gateway, the first
		// check passes and the second throws, naming `smsGateway` as the violating property.
		if (sendOtpToNewNumber != null && sendOtpToNewNumber) {
			if (StringUtils.isEmpty(otpMessageTemplate)) {
				throw new PropertyConstraintViolationException("otpMessageTemplate", config, env, context,
						"Sending OTP enabled, but no template configured.");
			} else if (smsGatewayConfig == null) {
				throw new PropertyConstraintViolationException(SMS_GATEWAY_FIELD, config, env, context,
						"Sending OTP enabled, but no SMS gateway configured.");
			} else if (generatorConfig == null) {
				throw new PropertyConstraintViolationException(OTP_GENERATOR_FIELD, config, env, context,
						"Sending OTP enabled, but no token generator configured.");
			}
		}
	}

	// Resolves the effective originator for the environment and context, then runs it through the
	// default originator validator. Any failure becomes a constraint violation on
	// `originatorName`, with the validator's failure text appended to the message.
	@ConfigurationValidator
	public static void validateOriginator(PluginConfiguration config, ConfigurationEnvironment env,
										  ConfigurationContext context, Environment validationEnvironment)
				throws PropertyTypeMismatchException, PropertyConstraintViolationException {
		// Uses the effective value, so a value inherited from the environment is checked too, not
		// just a value typed directly on this plugin.
		String originator = StringPropertyValueReader.effectiveStringConfigValue(config, ORIGINATOR_FIELD, env, context);
		// The default validator applies the originator format rules. This method only forwards its
		// verdict and does not re-check the string itself.
		ValidationResult result = OriginatorValidator.defaultValidator().validate(originator);
		if (!result.isValid()) {
			throw new PropertyConstraintViolationException(ORIGINATOR_FIELD, config, env, context,
					"Originator has no valid format: " + result.getFailure());
		}
	}

	// Replaces the Lombok int getter. For example, a stored value of 300 returns a `Duration` of
	// five minutes (PT5M), so callers never handle raw seconds.
	public Duration getOtpValidity() {
		return Duration.ofSeconds(otpValidity);
	}

	/**
	 * Checks whether the configured mTAN handler is the credential data mTAN handler.
	 *
	 * @return true if the mTAN handler is a {@link CredentialDataMtanHandler}, false otherwise.
	 */
	public boolean isCredentialBased() {
		// Also true for subclasses of `CredentialDataMtanHandler`. A null handler yields false,
		// because `instanceof` is false for null.
		return mtanHandler instanceof CredentialDataMtanHandler;
	}

	// Written out only to carry the `@Nullable` marker. Callers must handle a missing template,
	// because the property is optional with no default.
	public @Nullable String getNotificationSmsTemplate() {
		return notificationSmsTemplate;
	}

	public CountryCallingCode getDefaultCountryCode() {
		// `Strings.CS.removeStart` compares case-sensitively and removes a single leading "+"
		// only. "+41" becomes "41", "41" stays unchanged, and "++41" becomes "+41".
		String normalizedDefaultCountryCode = Strings.CS.removeStart(defaultCountryCode, "+");
		// Parses on every call instead of caching the result, so each call reflects the current
		// field value.
		return CountryCallingCode.of(normalizedDefaultCountryCode);
	}
}
