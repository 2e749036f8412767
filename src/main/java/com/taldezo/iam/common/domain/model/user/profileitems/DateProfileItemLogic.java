package com.taldezo.iam.common.domain.model.user.profileitems;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.misc.date.LocalDateHelper;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.annotation.Nullable;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Objects;

import lombok.Builder;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/*
 * This class implements the logic related to the DATE {@link UserProfileItemType}.
 *
 *  Transforms user profile items of type DATE to the format given by {@link #dateTransformation}.
 */
@Builder
@Getter
public class DateProfileItemLogic implements UserProfileItemLogic {

	private static final ELogger LOG = ELoggerFactory.getLogger(DateProfileItemLogic.class);

	/**
	 * Date format, in which the date is finally transformed as.
	 */
	public enum DateTransformation {
		STRING,
		DATE,
		LOCAL_DATE
	}

	/**
	 * If set to {@code true}, profile items are validated only if their values have changed, otherwise always.
	 */
	private final boolean validateOnlyChangedValues;
	/**
	 * Date format, in which the date is finally transformed as.
	 */
	private final DateTransformation dateTransformation;
	/**
	 * If set to {@code false}, values are mandatory.
	 */
	private final boolean optional;
	/**
	 * If set to {@code true}, the value can be modified via the self service interface. If set to {@code false}, the value cannot be
	 * modified,
	 * because it is hidden from the user, read-only or pre-filled when a form is submitted.
	 */
	private final boolean modifiable;
	/**
	 * Minimum allowed date, relative to the current date (today). A negative value indicates a date in the past, a positive value in
	 * the future.
	 */
	private final Integer minRelative; // relative to today
	/**
	 * Absolute minimum allowed date.
	 */
	private final String minDate; // exact date
	/**
	 * Maximum allowed date, relative to the current date (today). A positive value indicates a date in the future, a negative value in
	 * the past.
	 */
	private final Integer maxRelative; // relative to today
	/**
	 * Absolute maximum allowed date.
	 */
	private final String maxDate; // exact date
	/**
	 * The date formatter used for string representation.
	 */
	private final FastDateFormat dateFormatter;

	@Override
	public CheckResult validate(final Object newValue, final Object oldValue, final String uid) {
		if (!UserProfileItemLogic.validationRequired(newValue, oldValue, validateOnlyChangedValues)) {
			return CheckResult.IS_OK;
		}

		LocalDate oldDate;
		LocalDate newDate;
		try {
			oldDate = convertToLocalDate(oldValue);
		} catch (final ParseException e) {
			// A broken old value only weakens the change check. It never makes validation fail.
			oldDate = null; // if old value could not be parsed, simply ignore it, as this is only needed as a
							// reference anyway
		}
		try {
			newDate = convertToLocalDate(newValue);
		} catch (final ParseException e) {
			LOG.debug("validate: Parse exception while converting date: " + e.getMessage());
			// Non-string, non-date input such as a Long also ends here, because convertToLocalDate
			// throws ParseException for it.
			return CheckResult.WRONG_FORMAT;
		}
		// The change check is repeated on the parsed dates, so a string and a Date for the same
		// day are compared as dates.
		if (!UserProfileItemLogic.validationRequired(newDate, oldDate, validateOnlyChangedValues)) {
			return CheckResult.IS_OK;
		}

		// A null date comes from a null value or from a blank string.
		if (newDate == null) {
			if (!optional) {
				return CheckResult.REQUIRED;
			}
			return CheckResult.IS_OK;
		}

		if (!valueInsideRange(newDate)) {
			return CheckResult.OUTSIDE_RANGE;
		}

		return CheckResult.IS_OK;
	}

	/**
	 * All four bounds are inclusive, and all that are set must hold. With minRelative = -7, a date
	 * exactly seven days ago passes and one eight days ago fails.
	 */
	private boolean valueInsideRange(final LocalDate value) {
		final LocalDate minRel = getRelativeDate(minRelative);
		if (minRel != null && value.isBefore(minRel)) {
			LOG.debug("Date " + value + " is before min. relative of " + minRel + " (" + minRelative + " days from now)");
			return false;
		}
		final LocalDate maxRel = getRelativeDate(maxRelative);
		if (maxRel != null && value.isAfter(maxRel)) {
			LOG.debug("Date " + value + " is after max. relative of " + maxRel + " (" + maxRelative + " days from now)");
			return false;
		}
		final LocalDate minAbs = parseDate(minDate);
		if (minAbs != null && value.isBefore(minAbs)) {
			LOG.debug("Date " + value + " is before min. date of " + minDate);
			return false;
		}
		final LocalDate maxAbs = parseDate(maxDate);
		if (maxAbs != null && value.isAfter(maxAbs)) {
			LOG.debug("Date " + value + " is after max. date of " + maxDate);
			return false;
		}
		return true;
	}

	@Nullable
	private LocalDate parseDate(final String date) {
		// An absolute bound that is missing or cannot be parsed is ignored without notice. Both
		// absolute bounds are also ignored when no formatter is set.
		if (dateFormatter == null || date == null) {
			return null;
		}
		try {
			return LocalDateHelper.toLocalDate(dateFormatter.parse(date));
		} catch (final ParseException e) {
			return null;
		}
	}

	private LocalDate getRelativeDate(final Integer days) {
		if (days == null) {
			return null;
		}
		// This uses the system default time zone, so the allowed range moves at local midnight.
		return LocalDate.now().plus(days, ChronoUnit.DAYS);
	}

	/**
	 * Converts the given object to LocalDate format.
	 *
	 * @param obj a {@link LocalDate} or {@link Date} object or date {@link String} in {@link #dateFormatter} format
	 * @return a {@link LocalDate} representing the given object
	 * @throws ParseException if the object could not be parsed
	 */
	private LocalDate convertToLocalDate(final Object obj) throws ParseException {
		if (obj == null) {
			return null;
		}
		if (obj instanceof LocalDate localdate) {
			return localdate;
		}
		if (obj instanceof Date date) {
			return LocalDateHelper.toLocalDate(date);
		}
		if (!(obj instanceof String str)) {
			throw new ParseException("not a String or Date", -1);
		}
		if (StringUtils.isBlank(str)) {
			return null;
		}
		return LocalDateHelper.toLocalDate(dateFormatter.parse(str));
	}

	@Override
	public Object formatForPersistence(final Object value) {
		switch (dateTransformation) {
		case STRING:
			return formatAsString(value);
		case DATE:
			return formatAsDate(value);
		case LOCAL_DATE:
			return formatAsLocalDate(value);
		}
		throw new ViolationException("Unknown date transformation: " + dateTransformation);
	}

	private Date formatAsDate(final Object value) {
		return LocalDateHelper.toDate(formatAsLocalDate(value));
	}

	/**
	 * Formats the given object, which represents a date, in LocalDate format.
	 *
	 * @param value a {@link Date} object or date {@link String} in {@link #dateFormatter} format
	 * @return a {@link LocalDate} representing the given object
	 */
	private LocalDate formatAsLocalDate(final Object value) {
		try {
			return convertToLocalDate(value);
		} catch (final ParseException e) {
			LOG.debug("formatAsDate: Parse exception while converting date: " + e.getMessage());
			// With DATE or LOCAL_DATE, an unparseable value is persisted as null and the input is
			// lost, unlike STRING.
			return null;
		}
	}

	/**
	 * Formats the given object, which represents a date, in {@link #dateFormatter} format.
	 *
	 * @param value a {@link Date} object or date {@link String} in {@link #dateFormatter} format
	 * @return a {@link String} representing the given object in {@link #dateFormatter} format
	 */
	private String formatAsString(final Object value) {
		try {
			final Date date = LocalDateHelper.toDate(convertToLocalDate(value));
			if (date == null) {
				// An absent date is persisted as an empty string, never as null.
				return "";
			}
			return dateFormatter.format(date);
		} catch (final ParseException e) {
			LOG.debug("formatAsString: Parse exception while converting date: " + e.getMessage());
			// An unparseable value is persisted unchanged, so the entered text is kept. Null
			// becomes an empty string.
			return Objects.toString(value, ""); // if parsing fails, just return back the same value - except null, of
												// course
		}
	}

	@Override
	public LocalDate transformPersistentValue(final Object value) {
		// An unparseable persisted value is read back as null.
		return formatAsLocalDate(value);
	}

	@Override
	public boolean isModifiable(final Object value) {
		return modifiable;
	}

}
