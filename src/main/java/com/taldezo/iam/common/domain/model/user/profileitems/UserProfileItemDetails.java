/*
 * Describes one configured user profile item and hands its per-value work to a
 * UserProfileItemLogic: modifiability checks, validation, and conversion to and from the persisted
 * form. Validation outcomes become a ValidationResult keyed by the item name, and instances are
 * built through the generated builder because the all-args constructor is private.
 */
package com.taldezo.iam.common.domain.model.user.profileitems;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.application.configuration.userprofile.UserProfileItemConfig;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@Builder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class UserProfileItemDetails {
	private final UserProfileItemConfig.ProfileItemType type;
	/**
	 * Equality and hash code use only the name, so two items with the same name but different
	 * settings are equal; UserProfileItems relies on this when removing duplicates.
	 */
	@EqualsAndHashCode.Include
	private final String name;
	private final String resourceKey;
	private final Optional<ValueProvider<String>> prefill;
	private final boolean optional;
	private boolean editable;
	private final boolean sortable;
	private final List<String> options;
	private final boolean optionsAreResourceKeys;
	private final String resourceKeyPrefix;
	private final UserProfileItemLogic logic;

	/**
	 * Both the editable flag and the logic must allow changes; the logic sees only the context
	 * value stored under this item's name, or null when that key is absent.
	 */
	public boolean isModifiable(Map<String, Object> contextData) {
		return editable && logic.isModifiable(contextData.get(name));
	}

	public ValidationResult validate(Object newValue, Object oldValue, String userId) {
		final var res = logic.validate(newValue, oldValue, userId);
		if (res == UserProfileItemLogic.CheckResult.IS_OK) {
			return ValidationResult.valid();
		}
		// Any result other than IS_OK becomes a single error on this item's name; for example,
		// NOT_UNIQUE maps to GenericError.NOT_UNIQUE.
		return ValidationResult.singleError(name, res.convertToValidationResultType());

	}

	public Object transformToPersistency(Object value) {
		return this.logic.formatForPersistence(value);
	}

	public Object transformFromPersistency(Object value) {
		return this.logic.transformPersistentValue(value);
	}

}
