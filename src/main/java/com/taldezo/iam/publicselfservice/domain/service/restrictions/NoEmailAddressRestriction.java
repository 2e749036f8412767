/*
 * Refuses public self-service for an existing user for whom no email address can be resolved. The
 * lookup passes the configured email context data, the user's own context data and the principal's
 * name to EmailAddressResolver. Unknown users get no violation, and the violation always carries
 * true instead of a configured feedback flag.
 */
package com.taldezo.iam.publicselfservice.domain.service.restrictions;

import com.taldezo.iam.base.api.domain.model.email.EmailAddress;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.email.EmailAddressResolver;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.publicselfservice.api.domain.model.PublicSelfServiceRestriction;
import com.taldezo.iam.publicselfservice.application.configuration.restrictions.NoEmailAddressRestrictionConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

@LogicForConfig(NoEmailAddressRestrictionConfig.class)
public class NoEmailAddressRestriction implements PublicSelfServiceRestriction {

	private final Provider<UserPrincipal> userPrincipal;

	private final NoEmailAddressRestrictionConfig settings;

	@Inject
	public NoEmailAddressRestriction(
			Provider<UserPrincipal> userPrincipal,
			NoEmailAddressRestrictionConfig settings) {
		this.userPrincipal = userPrincipal;
		this.settings = settings;
	}

	@Override
	public Optional<RestrictionViolation> getViolation() {
		if (!userPrincipal.get().exists()) {
			return Optional.empty();
		}

		// emailAddress() dereferences user(), so it must stay behind the exists check above.
		if (emailAddress().isEmpty()) {
			return Optional.of(new RestrictionViolation(NoEmailAddressRestrictionCode.NO_EMAIL_ADDRESS, true));
		}

		return Optional.empty();
	}

	private Optional<EmailAddress> emailAddress() {
		return EmailAddressResolver.resolveEmailAddress(
				settings.getEmailContextData(),
				userPrincipal.get().user().getContextData(),
				userPrincipal.get().getName()
		);
	}

	public enum NoEmailAddressRestrictionCode implements ViolationCode {

		NO_EMAIL_ADDRESS
	}
}
