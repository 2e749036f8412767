package com.taldezo.iam.flow.shared.api.domain.model.validation;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.common.api.domain.model.user.User;

public interface UniquenessValidationService {

	/**
	 * Validates whether or not the provided user's identifying attributes are unique and are not already used by
	 * registered users.
	 *
	 * @param user The user
	 * @param stealthMode whether in stealth mode, if applicable
	 * @return A {@link ValidationResult#valid()} if the user's qualifying attributes are unique, or
	 * 	a {@link com.taldezo.iam.base.api.domain.model.validation.ValidationError}
	 * 	with the qualifying attributes that were reported non-unique otherwise.
	 */
	ValidationResult validateUniqueness(User user, ValidationMode stealthMode);

	/**
	 * REPORT_ALL hides which attribute collided by flagging every qualifying attribute whenever
	 * any one of them is not unique.
	 */
	enum ValidationMode {
		REPORT_ALL,  // Reports all qualifying attributes as NOT unique if any of them is not unique.
		REPORT_CONSIDERING_STEALTH;  // Reports each qualifying attribute as unique or not, based on the given mode.
	}
}
