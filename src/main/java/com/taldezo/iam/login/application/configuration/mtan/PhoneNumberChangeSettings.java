package com.taldezo.iam.login.application.configuration.mtan;

import lombok.Value;

import java.time.Duration;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Immutable value object. The regex is empty when no phone number restriction is configured.
 */
@Value
public class PhoneNumberChangeSettings {

	/**
	 * The duration for which the OTP is valid.
	 */
	Duration validityDuration;

	/**
	 * The optional validation regular expression for the normalized phone number.
	 */
	Optional<Pattern> phoneNumberValidationRegex;
}
