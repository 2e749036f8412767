/*
 * Binds the library IDP cache service interface privately to its implementation and exposes the
 * interface alone. No scope is set here, so scoping is left to the implementation class.
 */
package com.taldezo.iam.saml2.infrastructure.factory.idp;

import com.taldezo.iam.saml2.domain.service.Saml2LibraryIdpCacheService;
import com.taldezo.iam.saml2.infrastructure.service.idp.Saml2LibraryIdpCacheServiceImpl;
import com.google.inject.PrivateModule;

/**
 * Guice module that binds {@link Saml2LibraryIdpCacheService} with implementation.
 */
public final class Saml2LibraryIdpCacheServiceModule extends PrivateModule {

	@Override
	protected void configure() {
		bind(Saml2LibraryIdpCacheService.class).to(Saml2LibraryIdpCacheServiceImpl.class);
		expose(Saml2LibraryIdpCacheService.class);
	}
}
