package com.taldezo.iam.common.domain.model.user.profileitems;

import com.taldezo.iam.core.misc.persistency.UserIterator;

import java.util.Objects;
import java.util.regex.Pattern;

import lombok.Builder;

/**
 * Strategy class for user profile fields logic that is subject to be customized.
 */
public class ExtendedStringProfileItemLogic extends StringProfileItemLogic {

	/**
	 * UI pattern for the matching parts of this property's value is replaced by {@link #displayReplacement}.
	 */
	private final Pattern displayPattern;

	/**
	 * UI replacement for {@link #displayPattern} matching parts of this property's value.
	 */
	private final String displayReplacement;

	/**
	 * This pattern denotes the attribute protected content which is not allowed to modify. If this attribute is set and
	 * the value of this attribute match this pattern, modifying this value is prohibited.
	 */
	private final Pattern readOnlyPattern;

	/**
	 * Creates a strategy for evaluation logic.
	 *
	 * @param validateOnlyChangedValues if value should be evaluated only if it has changed
	 * @param propertyName              property name, used for error messages purposes only
	 * @param optional                  property is optional or not
	 * @param validationPattern         pattern the value has to match
	 * @param uniquenessChecker         the user iterator to check field uniqueness against
	 * @param modifiable                hint if the field is modifiable by user
	 */
	@Builder(builderMethodName = "subbuilder")
	protected ExtendedStringProfileItemLogic(final boolean validateOnlyChangedValues,
			final String propertyName,
			final boolean optional,
			final Pattern validationPattern,
			final UserIterator uniquenessChecker,
			final boolean checkUniquenessAgainstUsername,
			final Pattern displayPattern,
			final String displayReplacement,
			final boolean modifiable,
			final Pattern readOnlyPattern) {
		super(validateOnlyChangedValues,
				propertyName,
				optional,
				modifiable,
				validationPattern,
				uniquenessChecker,
				checkUniquenessAgainstUsername,
				false);
		this.displayPattern = displayPattern;
		this.displayReplacement = displayReplacement;
		this.readOnlyPattern = readOnlyPattern;
	}

	@Override
	public boolean isModifiable(final Object value) {
		// For null values, or when no read-only pattern is set, the parent alone decides.
		if (value == null || readOnlyPattern == null) {
			return super.isModifiable(value);
		}

		final var strValue = Objects.toString(value, "");

		// matches() needs the whole value to match, so a partial match does not lock it. The
		// pattern can only deny modification, never grant it.
		if (readOnlyPattern.matcher(strValue).matches()) {
			return false;
		}

		return super.isModifiable(value);
	}

	@Override
	public String transformPersistentValue(final Object value) {
		final var strValue = Objects.toString(value, "");
		// replaceAll recompiles the pattern from its source text, so flags set when displayPattern
		// was compiled are dropped. The replacement treats $ and backslash specially, so $1
		// inserts a group and literal ones must be escaped. Null is turned into an empty string
		// before the replacement.
		return displayPattern != null ? strValue.replaceAll(displayPattern.pattern(), displayReplacement) : strValue;
	}

}
