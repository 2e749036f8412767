/*
 * Configures a date and time validator with an optional lower and an optional upper bound. Each
 * bound is given either as a day offset from the current date or as an absolute ISO 8601
 * timestamp. The notCombinableWith attributes make each relative bound exclusive with its absolute
 * counterpart. The getters convert the stored raw values into Duration and Instant wrapped in
 * Optional, empty when unset. checkDateFormats is the configuration check that rejects absolute
 * dates Dates cannot parse.
 */
package com.taldezo.iam.common.application.configuration.validation;

import com.taldezo.iam.base.misc.date.Dates;
import com.taldezo.iam.common.api.application.configuration.validation.DateAndTimeValidatorConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.google.common.base.Strings;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Plugin(
		typeShortName = "DateAndTimeValidator",
		displayName = "Date And Time Validator",
		description = """
                <p>Validate a date and time.</p>
                <ul>
                <li>If the date and time value was not specified, the corresponding error type is <code>REQUIRED</code>.</li>
                <li>If the specified date and time is before the minimum, the corresponding error type is <code>BEFORE_MIN_DATE</code>.</li>
                <li>If the specified date and time is after the maximum, the corresponding error type is <code>AFTER_MAX_DATE</code>.</li>
                </ul>"""
)
@FieldDefaults(level = AccessLevel.PRIVATE)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class DefaultDateAndTimeValidatorConfig implements DateAndTimeValidatorConfig {

	/**
	 * Whole days, possibly negative; stored as Integer so an unset value stays null and can be
	 * told apart from 0.
	 */
	@IntegerProperty(
			exampleValues = {-365, -1, 7, 730},
			optional = true,
			notCombinableWith = MIN_DATE,
			description = "<p>The \"minimum relative value\" is the lower "
					+ "limit (earliest possible) for allowed difference in "
					+ "days to the current date.</p>"
					+ "<p>Examples: A value of 1 means that tomorrow is the earliest possible date to enter, "
					+ "a value of -365 means that the entered date can be at most one year in the past.</p>",
			displayName = "Minimum Relative [days]"
	)
	Integer minRelative;

	/**
	 * Property name of minDate, used both as the notCombinableWith target of minRelative and as
	 * the key read in checkDateFormats.
	 */
	public static final String MIN_DATE = "minDate";
	@StringProperty(
			exampleValues = {"2011-12-03T10:15:30.000+01:00", "2018-02-06T15:58:53.661Z"},
			optional = true,
			description = "<p>The earliest date allowed to be filled in. This cannot be used together with "
					+ "\"Minimum Relative\" and must be in ISO 8601 format.</p>",
			notCombinableWith = "minRelative"
	)
	String minDate;

	@IntegerProperty(
			exampleValues = {-365, -1, 7, 730},
			optional = true,
			description = "<p>The \"maximum relative value\" is the upper limit (last possible) for allowed difference"
					+ " in days to the current date. This cannot be used together with \"Max Date\".</p>"
					+ "<p>Examples: A value of 1 means that tomorrow is the latest "
					+ "possible date to enter, a value of -365 means that the entered date has to be at least one"
					+ " year in the past. Use this property to configure a minimal required age.</p>",
			notCombinableWith = DefaultDateAndTimeValidatorConfig.MAX_DATE,
			displayName = "Maximum Relative [days]"
	)
	Integer maxRelative;

	/**
	 * Property name of maxDate, used in the same two places as MIN_DATE.
	 */
	public static final String MAX_DATE = "maxDate";
	@StringProperty(
			exampleValues = {"2011-12-03T10:15:30.000+01:00", "2018-02-06T15:58:53.661Z"},
			optional = true,
			notCombinableWith = "maxRelative",
			description = "<p>The latest date allowed to be filled in."
					+ " This cannot be used together with \"Maximum Relative\" and it must be in ISO 8601 format.</p>"
	)
	String maxDate;

	/**
	 * Maps days to a Duration: -365 gives a Duration of minus 365 days, and null gives
	 * Optional.empty().
	 */
	public Optional<Duration> getMinRelative() {
		return Optional.ofNullable(minRelative).map(Duration::ofDays);
	}

	/**
	 * Parses on every call; the format was checked by checkDateFormats, which skips null and empty
	 * values.
	 */
	public Optional<Instant> getMinDate() {
		return Optional.ofNullable(minDate).map(Dates::parseInstant);
	}

	public Optional<Duration> getMaxRelative() {
		return Optional.ofNullable(maxRelative).map(Duration::ofDays);
	}

	public Optional<Instant> getMaxDate() {
		return Optional.ofNullable(maxDate).map(Dates::parseInstant);
	}

	/**
	 * Validates only the format of minDate and maxDate, lower bound first, so when both are
	 * malformed only minDate is reported.
	 */
	@ConfigurationValidator
	public static void checkDateFormats(
			PluginConfiguration pc,
			ConfigurationEnvironment env,
			ConfigurationContext context,
			Environment valEnv)
			throws PropertyConstraintViolationException, PropertyTypeMismatchException {

		// Reads the effective value from the configuration being checked, not from the fields of
		// an instance.
		String minDate = StringPropertyValueReader.effectiveStringConfigValue(pc, MIN_DATE, env, context);

		// Null or empty means the bound is unset and passes. Otherwise a value such as
		// 2018-02-06T15:58:53.661Z must be parsable, or the property is rejected with the ISO 8601
		// message.
		if (!Strings.isNullOrEmpty(minDate) && !Dates.isParsableTemporalString(minDate)) {
			throw new PropertyConstraintViolationException(MIN_DATE, pc, env, context,
					"Value must be in ISO 8601 format.");
		}

		String maxDate = StringPropertyValueReader.effectiveStringConfigValue(pc, MAX_DATE, env, context);

		// Same check for the upper bound, reached only when minDate passed.
		if (!Strings.isNullOrEmpty(maxDate) && !Dates.isParsableTemporalString(maxDate)) {
			throw new PropertyConstraintViolationException(MAX_DATE, pc, env, context,
					"Value must be in ISO 8601 format.");
		}
	}

}
