/*
 * Creates PublicSelfServiceUserImpl instances. It first checks that an existing principal belongs
 * to the requested identity. It then evaluates the injected restrictions in list order and keeps
 * the first violation, which it writes to the helpdesk log. The principal and principal service
 * come from providers on each call, so every user built holds the instances current at that
 * moment.
 */
package com.taldezo.iam.publicselfservice.domain.service;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.common.domain.service.principal.UserPrincipalService;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.publicselfservice.api.domain.model.PublicSelfServiceRestriction;
import com.taldezo.iam.publicselfservice.api.domain.model.PublicSelfServiceRestriction.RestrictionViolation;
import com.taldezo.iam.publicselfservice.api.domain.model.PublicSelfServiceUser;
import com.taldezo.iam.publicselfservice.domain.model.user.PublicSelfServiceUserImpl;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;

public final class PublicSelfServiceUserFactoryImpl implements PublicSelfServiceUserFactory {

	private final Provider<UserPrincipal> userPrincipal;
	private final Provider<UserPrincipalService> userPrincipalService;
	private final List<PublicSelfServiceRestriction> restrictions;
	private final HelpdeskLogger helpdeskLogger;

	@Inject
	public PublicSelfServiceUserFactoryImpl(
			final Provider<UserPrincipal> userPrincipal,
			final Provider<UserPrincipalService> userPrincipalService,
			final List<PublicSelfServiceRestriction> restrictions,
			final HelpdeskLogger helpdeskLogger) {

		this.userPrincipal = userPrincipal;
		this.userPrincipalService = userPrincipalService;
		this.restrictions = restrictions;
		this.helpdeskLogger = helpdeskLogger;
	}

	@Override
	public PublicSelfServiceUser createPublicSelfServiceUser(final UserIdentity identity) {

		// Only an existing principal for a different user is a conflict; when no principal exists
		// yet, the check passes and creation goes on.
		if (userPrincipal.get().exists() && !userPrincipal.get().hasUserId(identity)) {
			throw new ViolationException("Conflicting IDs when creating Public Self-Service User: requested: "
					+ identity.id() + " principal: " + userPrincipal.get().getId());
		}

		Optional<RestrictionViolation> violation = determineIfAnyRestrictionViolated(identity);

		return PublicSelfServiceUserImpl.builder()
				.identity(identity)
				.restrictionViolation(violation)
				.userPrincipal(userPrincipal.get())
				.userPrincipalService(userPrincipalService.get())
				.build();
	}

	/**
	 * Stops at the first violated restriction, so list order decides which code is kept. With
	 * restrictions A and B both violated, only A is logged and returned and B is never asked. An
	 * empty list yields empty, which means self-service is allowed.
	 */
	private Optional<RestrictionViolation> determineIfAnyRestrictionViolated(final UserIdentity identity) {

		for (final PublicSelfServiceRestriction restriction : restrictions) {
			// The restriction is asked without the identity; the identity is used here only for
			// the log entry.
			final Optional<RestrictionViolation> violation = restriction.getViolation();
			if (violation.isPresent()) {
				logViolation(identity, violation.get());
				return violation;
			}
		}
		return Optional.empty();
	}

	private void logViolation(final UserIdentity identity, final RestrictionViolation violation) {

		// The identity id goes through logSafeString before it reaches the helpdesk log.
		helpdeskLogger.log(LogUtil.logSafeString(identity.id()),
				"Not allowed to perform public self-service because of violated restriction: " + violation.getCode()
						.name());
	}
}
