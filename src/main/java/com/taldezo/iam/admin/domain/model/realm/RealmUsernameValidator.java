/*
 * Checks a username against a configured regular expression in which every "@realm@" placeholder
 * is replaced by the realm read from the current administrator's context data. The same resolved
 * pattern drives both validate and getInfo. If no context data name is injected, or it yields no
 * validated realm for the administrator, validation always passes and getInfo returns an empty
 * list.
 */
package com.taldezo.iam.admin.domain.model.realm;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.admin.application.configuration.realm.RealmUsernameValidatorConfig;
import com.taldezo.iam.admin.domain.model.contextdata.AdminRealmContextDataName;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.base.api.domain.model.validation.info.RegexValidationInfo;
import com.taldezo.iam.base.api.domain.model.validation.info.ValidationInfo;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

@LogicForConfig(RealmUsernameValidatorConfig.class)
public final class RealmUsernameValidator implements Validator<String> {

	private final CurrentAdministrator admin;
	private final RealmUsernameValidatorConfig config;
	private final Optional<AdminRealmContextDataName> adminRealmContextDataName;

	@Inject
	public RealmUsernameValidator(final CurrentAdministrator admin, final RealmUsernameValidatorConfig config,
			final Optional<AdminRealmContextDataName> adminRealmContextDataName) {
		this.admin = admin;
		this.config = config;
		this.adminRealmContextDataName = adminRealmContextDataName;
	}

	@Override
	public ValidationResult validate(final String username) {
		// An unresolvable pattern means the username is accepted rather than rejected.
		return getResolvedUsernamePattern()
				.map(pattern -> usernameMatchesRealmPattern(pattern, username))
				.orElse(ValidationResult.valid());
	}

	/**
	 * Creates a {@link RegexValidationInfo} from {@link #getResolvedUsernamePattern()}.
	 *
	 * @return {@link RegexValidationInfo} if the resolved username pattern is set, otherwise empty list
	 */
	public List<ValidationInfo> getInfo() {
		// The pattern is compiled here only to build the info, so an invalid resolved regex fails
		// with PatternSyntaxException in this method as well as in validate.
		return getResolvedUsernamePattern()
				.map(Pattern::compile)
				.map(RegexValidationInfo::create)
				.map(ValidationInfo.class::cast)
				.map(List::of)
				.orElse(List.of());
	}

	private Optional<String> getResolvedUsernamePattern() {
		return adminRealmContextDataName
				.flatMap(name -> name.getValidatedValue(admin))
				.map(realm -> config.getUsernamePattern().replace("@realm@", realm));
	}

	private ValidationResult usernameMatchesRealmPattern(final String pattern, final String username) {
		// String.matches requires the whole username to match the pattern, so "abc-eu" passes the
		// example above but "xabc-eu!" does not.
		if (username.matches(pattern)) {
			return ValidationResult.valid();
		} else {
			// The error is bound to the "username" field as a format error.
			return ValidationResult.invalid(
					ValidatorError.validatorErrorBuilder("username", GenericError.WRONG_FORMAT));
		}
	}

}
