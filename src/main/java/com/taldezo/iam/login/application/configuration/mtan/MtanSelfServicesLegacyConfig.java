/*
 * Holds every mTAN self-service value as its own configurable plugin property, grouped under basic
 * settings and phone-number change, and returns them through the self-management interface. Most
 * getters return their field unchanged; only the number-change settings are assembled on demand
 * from three fields into a new value object on each call. The annotation defaults, such as the
 * 300-second validity, describe the plugin configuration; a builder or no-argument constructor
 * leaves unset fields at Java defaults (null, false, 0).
 */
package com.taldezo.iam.login.application.configuration.mtan;

import com.taldezo.iam.common.application.configuration.mtan.BasicMtanSettings;
import com.taldezo.iam.core.misc.authen.SecretStringGenerator;
import com.taldezo.iam.core.misc.impl.authen.ExtendedStringGenerator;
import com.taldezo.iam.plugin.api.annotation.config.DeprecatedPlugin;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.time.Duration;
import java.util.Optional;
import java.util.regex.Pattern;

@Plugin(
	displayName = "mTAN Self-Services (Legacy)",
	description = "The settings for managing mTAN tokens."
)
@DeprecatedPlugin(description = "The session-less mTAN self-service endpoints are deprecated and will be removed in a future IAM version. Use protected self-service flows instead.")
@Groups(
		groupSequence = {"Basic Settings", MtanSelfServicesLegacyConfig.NUMBER_CHANGE},
		openGroups = {"Basic Settings", MtanSelfServicesLegacyConfig.NUMBER_CHANGE})
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MtanSelfServicesLegacyConfig implements MtanSelfManagementConfig{

	// Shared by the group sequence and the group properties so the group name is spelled
	// identically in both places.
	static final String NUMBER_CHANGE = "Number Change";

	// Unlike the settings-based variant, these basic settings are configured directly and returned
	// as is, with no activation step.
	@PluginProperty(
		displayName = "mTAN Settings",
		description = "General settings for SMS/mTAN handling.",
		optional = false)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private BasicMtanSettings mtanSettings;

	@StringProperty(
			description = "Key of the message template in the string resource files to enable language-specific " +
					"messages to be sent to the user. The string <code>$TOKEN$</code> in the message template is " +
					"mandatory and is replaced by the token.",
			optional = true,
			defaultValue = "sms-authenticator.default-message")
	@GroupProperty(groupIdentifier = "Basic Settings")
	private String messageTemplateKey;

	@PluginProperty(
			displayName = "OTP Generator",
			description = "The string generator plugin to generate the one time password (OTP) token.",
			optional = true,
			defaultValue = ExtendedStringGenerator.class)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private SecretStringGenerator tokenGenerator;

	// Returned unchanged; the settings-based variant derives the same flag by inverting an
	// ignore-case setting.
	@BooleanProperty(
			displayName = "Case-Sensitive OTP Check",
			description = "If enabled, the case of characters is respected when checking OTP tokens.",
			defaultValue = "true",
			optional = true)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private boolean otpCaseSensitive;

	@BooleanProperty(
			description = "If enabled, the user may change an already registered mobile phone number" +
					" by starting the registration process for mobile phone numbers." +
					" If disabled (the default), changing an already registered number is not possible.",
			optional = true,
			defaultValue = "false")
	@GroupProperty(groupIdentifier = NUMBER_CHANGE)
	private boolean allowPhoneNumberChange;

	// Whole seconds, at least 1 in configuration; the default 5 * 60 is 300 seconds, five minutes.
	@IntegerProperty(
			displayName = "OTP Validity [s]",
			description = "Determines how long the OTP is valid (in seconds).",
			exampleValues = {60, 5 * 60, 10 * 60},
			minValue = 1,
			defaultValue = 5 * 60,
			optional = true)
	@GroupProperty(groupIdentifier = NUMBER_CHANGE)
	private int otpValidity;

	// Left null when not configured; the number-change settings then carry an empty Optional.
	@RegexProperty(
			displayName = "Normalized Number Validation Regex",
			description = "Regular expression to restrict phone numbers (e.g. to a specific country or internal company numbers).<br/>" +
					"If configured, the <em>normalized</em> phone number is matched against this regular expression.",
			exampleValues = {"^\\+41.*"},
			optional = true)
	@GroupProperty(groupIdentifier = NUMBER_CHANGE)
	private Pattern phoneNumberValidationRegex;


	@Override
	public Optional<PhoneNumberChangeSettings> getPhoneNumberChangeSettings() {
		// With number change disabled, otpValidity and the regex are ignored and callers receive
		// no settings.
		if (!allowPhoneNumberChange) {
			return Optional.empty();
		}
		// Converts the seconds to a Duration, for example 300 becomes five minutes; a field left
		// at 0 by direct construction would give a zero duration.
		final Duration validity = Duration.ofSeconds(otpValidity);
		return Optional.of(new PhoneNumberChangeSettings(validity,
				Optional.ofNullable(phoneNumberValidationRegex)));
	}

	@Override
	public BasicMtanSettings getMtanSettings() {
		return mtanSettings;
	}

	@Override
	public String getMessageTemplateKey() {
		return messageTemplateKey;
	}

	@Override
	public SecretStringGenerator getTokenGenerator() {
		return tokenGenerator;
	}

	@Override
	public boolean isOtpCaseSensitive() {
		return otpCaseSensitive;
	}
}
