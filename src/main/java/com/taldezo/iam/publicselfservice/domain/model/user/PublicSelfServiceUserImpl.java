/*
 * Holds the outcome of one restriction check for one identity, together with the principal and
 * principal service that were current when it was built. isPublicSelfServiceAllowed is true
 * exactly when no violation was recorded. getViolationToReport returns the code only when the
 * violation is marked for reporting, while getViolationIfPresent returns it either way.
 * RestrictionViolationsService relies on this difference to tell rejection from continuing in
 * stealth mode. The package-private constructor leaves the builder as the way to create instances
 * outside this package.
 */
package com.taldezo.iam.publicselfservice.domain.model.user;

import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.common.domain.service.principal.UserPrincipalService;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.publicselfservice.api.domain.model.PublicSelfServiceRestriction.RestrictionViolation;
import com.taldezo.iam.publicselfservice.api.domain.model.PublicSelfServiceRestriction.ViolationCode;
import com.taldezo.iam.publicselfservice.api.domain.model.PublicSelfServiceUser;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import java.util.Optional;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@Builder
@EqualsAndHashCode
@ToString
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public final class PublicSelfServiceUserImpl implements PublicSelfServiceUser {

	@Getter
	UserIdentity identity;

	@Getter
	Optional<RestrictionViolation> restrictionViolation;

	@Getter
	UserPrincipal userPrincipal;

	@Getter
	UserPrincipalService userPrincipalService;

	@Override
	public void reloadPrincipal() {
		userPrincipalService.reloadPrincipal();
	}

	/**
	 * Requires the principal's user to be an AuthUserBean; any other implementation makes the cast
	 * throw ClassCastException.
	 */
	@Override
	public void orderPasswordLetter() {
		((AuthUserBean) userPrincipal.user()).orderNewPassword(userPrincipal.getName());
	}

	@Override
	public boolean isPublicSelfServiceAllowed() {
		return restrictionViolation.isEmpty();
	}

	@Override
	public Optional<ViolationCode> getViolationToReport() {
		return restrictionViolation
				.filter(RestrictionViolation::isReportViolation)
				.map(RestrictionViolation::getCode);
	}

	@Override
	public Optional<ViolationCode> getViolationIfPresent() {
		return restrictionViolation
				.map(RestrictionViolation::getCode);
	}
}
