/*
 * Describes a read-only user profile item bound to the username. The property name is fixed to
 * USERNAME_KEY, and the logic from getProfileItemLogic accepts every value, stores it as a trimmed
 * string and reports it as never modifiable.
 */
package com.taldezo.iam.common.application.configuration.userprofile;

import com.taldezo.iam.common.domain.model.user.profileitems.UserProfileItemLogic;
import com.taldezo.iam.core.misc.persistency.UserIterator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import java.util.Objects;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;

import static lombok.AccessLevel.PRIVATE;

@FieldDefaults(level = PRIVATE)
@SuppressWarnings("squid:MaximumInheritanceDepth")
@Plugin(description = "A user profile item that displays the username. The item is always read-only.")
@NoArgsConstructor
public class UsernameUserProfileItemConfig extends UserProfileItemConfigBase {

	public static final String USERNAME_KEY = "MedusaUsernameUserProfileItem";

	private String propertyName;
	private boolean optional;
	private boolean modifiable;
	private boolean validateOnlyChangedValues = true;

	/**
	 * Only stringResourceKey and sortable reach the base class; the key and the three other flags
	 * passed on are fixed constants.
	 */
	@Builder
	public UsernameUserProfileItemConfig(String stringResourceKey, boolean sortable, UserIterator checkUniqueness, boolean checkUniquenessAgainstUsername) { // NOSONAR S107
		super(stringResourceKey, USERNAME_KEY, false, false, true, sortable);
	}

	@Override
	public String getPropertyName() {
		// Returns the constant instead of the propertyName field, so the item always maps to the
		// same key.
		return USERNAME_KEY;
	}

	@Override
	public UserProfileItemLogic getProfileItemLogic() {
		return new UserProfileItemLogic() {

			@Override
			public CheckResult validate(Object newValue, Object originalValue, String uid) {
				return CheckResult.IS_OK;
			}

			@Override
			public Object formatForPersistence(Object value) {
				// Null becomes an empty string and surrounding whitespace is cut, so "  abc " is
				// stored as "abc".
				return StringUtils.trimToEmpty(Objects.toString(value, ""));
			}

			@Override
			public Object transformPersistentValue(Object value) {
				// Unlike formatForPersistence, null stays null here instead of becoming an empty
				// string.
				return Objects.toString(value, null);
			}

			@Override
			public boolean isModifiable(Object value) {
				return false;
			}
		};
	}

}
