package com.taldezo.iam.core.misc.util.cronto;

import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.base.domain.service.validation.ValidationErrorFactory;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.core.misc.impl.authen.StringResourceProvider;
import com.taldezo.iam.security.util.SeededSecureRandom;
import com.google.common.base.CharMatcher;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.util.encoders.Hex;

/**
 * Various methods used with CrontoSign.
 */
public final class CrontoUtils {

	/**
	 * The negative lookahead fails on strings made only of characters outside the bracketed class,
	 * so at least one such character is required. The pattern sets no length limit.
	 */
	public static final String LABEL_PATTERN = "^(?![^\\p{L}\\d-_]*$).+$";
	public static final int MAX_LABEL_LENGTH = 100;
	private static final SecureRandom RANDOM = SeededSecureRandom.getInstance();

	private CrontoUtils() {
		// static methods only
	}

	/**
	 * Each byte becomes two hex characters, so numBytes 16 gives a 32-character string. A negative
	 * count throws when the array is allocated.
	 */
	public static String generateRandomHexString(int numBytes) {
		byte[] bytes = new byte[numBytes];
		RANDOM.nextBytes(bytes);
		return new String(Hex.encode(bytes), StandardCharsets.UTF_8);
	}

	public static String getLanguageDependentPlatformName(CrontoHandler.PlatformType platformType, StringResourceProvider stringResourceProvider,
			Locale language) {
		// Falls back to the platform identifier when the locale has no translation for the
		// resource key.
		return stringResourceProvider.translateResourceKey(language, platformType.getResourceKey()).orElse(platformType.getIdentifier());
	}

	/**
	 * Cleans up the device name.
	 *
	 * Only alphanumeric characters and underscore, hyphen and whitespace with size of max. 100 characters are allowed.
	 *
	 * @param originalDeviceName the original device name
	 * @return the cleaned up device name
	 */
	public static String cleanDeviceName(String originalDeviceName) {
		// Filters first and truncates afterwards, so the result has at most 100 allowed
		// characters. It may be empty, for example "!!!" gives "".
		return StringUtils.substring(safeCharacters().retainFrom(originalDeviceName), 0, MAX_LABEL_LENGTH);
	}

	/**
	 * Validates the device name.
	 *
	 * Only alphanumeric characters and underscore, hyphen and whitespace with size of max. 100 characters are allowed.
	 *
	 * @param deviceName the device name to validate
	 */
	public static ValidationResult validateDeviceName(String deviceName) {
		if (deviceName == null) {
			return ValidationResult.invalid(ValidatorError.validatorError(GenericError.NOT_NULL));
		}
		ValidationResult result = ValidationResult.valid();
		// Only whitespace passes the character check, so the blank test is needed to reject "" and
		// space-only names. Errors are merged, so format and length errors can both be reported.
		if (!safeCharacters().matchesAllOf(deviceName) || StringUtils.isBlank(deviceName)) {
			result.mergeWith(ValidationResult.invalid(ValidatorError.validatorError(GenericError.WRONG_FORMAT)));
		}
		// Length counts UTF-16 chars, so a character outside the BMP counts as two.
		if (deviceName.length() > MAX_LABEL_LENGTH) {
			result.mergeWith(ValidationResult.invalid(ValidationErrorFactory.maxLengthError(null, MAX_LABEL_LENGTH, deviceName.length())));
		}
		return result;
	}

	public static String sanitizeOnlineValidationOtp(String otp) {
		if (otp == null) {
			return null;
		}
		// Same filter as device names, but the limit is 50 characters. Null is returned unchanged.
		return StringUtils.substring(safeCharacters().retainFrom(otp), 0, 50);
	}

	/**
	 * Accepts any Unicode letter or digit, not only ASCII. The only whitespace allowed is the
	 * plain space; tabs and newlines are removed or rejected.
	 */
	private static CharMatcher safeCharacters() {
		return
				// allow letters and digits
				CharMatcher.forPredicate(c -> Character.isLetterOrDigit(c))
						// allow _ (underscore), - (hyphen) and 'space'
						.or(CharMatcher.
								anyOf(" -_"));
	}

	public static String urlDecode(String value) {
		try {
			// '+' decodes to a space.
			return URLDecoder.decode(value, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			// Malformed escapes such as "%zz" make decoding fail, and the input is returned
			// undecoded.
			return value;
		}
	}

}
