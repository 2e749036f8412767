/*
 * Exposes an unscoped provider with no other bindings, so PrincipalInfoImpl.forUnknownIdentity()
 * is called again on every injection of PrincipalInfo.
 */
package com.taldezo.iam.saml2.infrastructure.factory;

import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.common.domain.model.user.PrincipalInfoImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/**
 * Exposes a {@link PrincipalInfo} for an unknown identity.
 */
public class Saml2PrincipalInfoModule extends PrivateModule {

	@Override
	protected void configure() {
		// no binding
	}

	@Exposed
	@Provides
	PrincipalInfo providePrincipalInfo() {
		return PrincipalInfoImpl.forUnknownIdentity();
	}
}
