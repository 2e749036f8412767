/*
 * Violation raised when a password is changed before it reaches its minimum age, holding both ages
 * in seconds and the trial date. Because the date is kept as a Date object, mapify is overridden
 * to convert it with MapificationUtils, and demapify reverses that conversion before running the
 * constructor's checks again.
 */
package com.taldezo.iam.core.misc.authen.result;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;

import java.util.Date;

import lombok.NonNull;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public final class PasswordTooYoungViolation extends PasswordPolicyViolation {
	private static final String MIN_AGE_KEY = "minRequiredAgeSeconds";

	private static final String ACTUAL_AGE_KEY = "actualAgeSeconds";
	private static final String TRIAL_DATE_KEY = "trialDate";

	/**
	 * Lombok throws NullPointerException for a null trialDate; Validate then requires actual below
	 * minimum, so 120 against 3600 passes and 3600 against 3600 is rejected.
	 */
	public PasswordTooYoungViolation(int minRequiredAgeSeconds, int actualAgeSeconds, @NonNull Date trialDate) {
		super();
		Validate.isTrue(actualAgeSeconds < minRequiredAgeSeconds, "The actual password age must be less than the minimum required age.");
		// The next allowed change is trialDate plus the full minimum age, formatted as
		// day.month.year with 24-hour time in the default time zone: trial date 10:00:00 with 3600
		// seconds gives 11:00:00 that day.
		setDescription("Password too young to change: "
				+ "The password is only " + actualAgeSeconds + " seconds old. "
				+ "The minimum age before a password may be changed is " + minRequiredAgeSeconds + " seconds. "
				+ "The next possible password change is at "
				+ FastDateFormat.getInstance("dd.MM.yyyy HH:mm:ss")
						.format(DateUtils.addSeconds(trialDate, minRequiredAgeSeconds)) + "." + "");
		setStringResourceKey("pwd-too-young");
		addParameter(MIN_AGE_KEY, minRequiredAgeSeconds);
		addParameter(ACTUAL_AGE_KEY, actualAgeSeconds);
		addParameter(TRIAL_DATE_KEY, trialDate);
	}

	/**
	 * Writes the three parameters as flat entries, converting the date to its mapified form so
	 * demapify can read it back under the same key.
	 */
	@Override
	public MapifiedValues mapify() {
		return MapifiedValuesBuilder.mapifiedValues()
				.put(MIN_AGE_KEY, getParameters().get(MIN_AGE_KEY))
				.put(ACTUAL_AGE_KEY, getParameters().get(ACTUAL_AGE_KEY))
				.put(TRIAL_DATE_KEY, MapificationUtils.mapifyDate((Date) getParameters().get(TRIAL_DATE_KEY)))
				.build();
	}

	/**
	 * Reads the ages directly from the mapified values, matching the flat layout that mapify
	 * writes, and turns the date back with demapifyDate.
	 */
	public static PasswordTooYoungViolation demapify(MapifiedValues mapified) {
		return new PasswordTooYoungViolation(mapified.get(MIN_AGE_KEY), mapified.get(ACTUAL_AGE_KEY), mapified.demapifyValue(TRIAL_DATE_KEY, MapificationUtils::demapifyDate));
	}
}
