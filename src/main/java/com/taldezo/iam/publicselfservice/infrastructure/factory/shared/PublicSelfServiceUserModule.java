/*
 * Provides the PublicSelfServiceUser of the current request, exposed and created once per request
 * from the principal info.
 */
package com.taldezo.iam.publicselfservice.infrastructure.factory.shared;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.publicselfservice.api.domain.model.PublicSelfServiceUser;
import com.taldezo.iam.publicselfservice.domain.service.PublicSelfServiceUserFactory;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

/** Module for {@link PublicSelfServiceUser}. */
public final class PublicSelfServiceUserModule extends PrivateModule {
	@RequestScoped
	@Exposed
	@Provides
	PublicSelfServiceUser providePublicSelfServiceUser(
			PublicSelfServiceUserFactory service, PrincipalInfo principalInfo) {
		// The factory is called only when the principal info holds a known identity; otherwise a
		// FailureException is thrown, pointing at a missing identification step earlier in the
		// flow.
		return principalInfo.getKnownIdentity().map(service::createPublicSelfServiceUser)
				.orElseThrow(() -> new FailureException("User identity required but not found. A preceding user identification step might be missing. Configuration error?"));
	}

	@Override
	protected void configure() {}
}
