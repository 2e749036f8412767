/*
 * Wires request authentication for the API Policy Service, exposing only RequestAuthentication,
 * implemented by ApiPolicyServiceRequestAuthentication, and RequestAuthenticationService. The
 * settings, lock service and per-request TentativePrincipalInfo stay private, reachable only by
 * what this module builds.
 */
package com.taldezo.iam.apipolicyservice.infrastructure.factory;

import com.taldezo.iam.apipolicyservice.infrastructure.credential.ApiPolicyServiceRequestAuthentication;
import com.taldezo.iam.common.api.domain.model.credential.RequestAuthentication;
import com.taldezo.iam.common.api.domain.service.credential.RequestAuthenticationService;
import com.taldezo.iam.common.domain.model.user.TentativePrincipalInfo;
import com.taldezo.iam.common.domain.service.credential.RequestAuthenticationLockService;
import com.taldezo.iam.common.domain.service.credential.RequestAuthenticationServiceImpl;
import com.taldezo.iam.common.domain.service.credential.RequestAuthenticationSettings;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Collections;
import java.util.Optional;
import java.util.OptionalInt;

public final class RequestAuthenticationServiceModule extends PrivateModule {

	@Provides
	RequestAuthenticationSettings provideRequestAuthenticationSettings() {
		// Every setting is empty: an empty Optional, two empty sets and an empty OptionalInt.
		return new RequestAuthenticationSettings(Optional.empty(), Collections.emptySet(), Collections.emptySet(), OptionalInt.empty());
	}

	@Provides
	RequestAuthenticationLockService provideRequestAuthenticationLockService() {
		// Any binding that asks for the lock service fails when it is provisioned, so locking must
		// never be requested here.
		throw new UnsupportedOperationException("Locking is not supported in Api Policy Service.");
	}

	@Provides
	@RequestScoped
	TentativePrincipalInfo provideTentativePrincipalInfo() {
		// Request scoped, so one fresh instance is shared by everything injected within the same
		// request.
		return new TentativePrincipalInfo();
	}

	@Override
	protected void configure() {
		bind(RequestAuthentication.class).to(ApiPolicyServiceRequestAuthentication.class);
		bind(RequestAuthenticationService.class).to(RequestAuthenticationServiceImpl.class);

		expose(RequestAuthenticationService.class);
		expose(RequestAuthentication.class);
	}
}
