/*
 * Binds the IDP-side and SP-side federation libraries inside a private injector and exposes only
 * the two interfaces. The implementation classes therefore cannot be injected directly by other
 * modules.
 */
package com.taldezo.iam.saml2.infrastructure.factory;

import com.taldezo.iam.saml2.infrastructure.idp.Saml2IdpFederationLibraryImpl;
import com.taldezo.iam.saml2.infrastructure.service.idp.Saml2IdpFederationLibrary;
import com.taldezo.iam.saml2.infrastructure.service.sp.Saml2SpFederationLibrary;
import com.taldezo.iam.saml2.infrastructure.sp.Saml2SpFederationLibraryImpl;
import com.google.inject.PrivateModule;

/**
 * Guice module that binds the IDP and SP SAML2 federation library interfaces to their implementations.
 */
public final class Saml2FederationLibraryModule extends PrivateModule {
	
	@Override
	protected void configure() {
		bind(Saml2IdpFederationLibrary.class).to(Saml2IdpFederationLibraryImpl.class);
		// Without this expose call, the binding would stay visible only within this private
		// module.
		expose(Saml2IdpFederationLibrary.class);

		bind(Saml2SpFederationLibrary.class).to(Saml2SpFederationLibraryImpl.class);
		expose(Saml2SpFederationLibrary.class);
	}
}
