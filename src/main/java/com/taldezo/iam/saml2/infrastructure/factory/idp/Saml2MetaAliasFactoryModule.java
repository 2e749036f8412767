/*
 * Binds the SAML2 meta manager interface to its implementation and exposes only the interface to
 * the parent injector.
 */
package com.taldezo.iam.saml2.infrastructure.factory.idp;

import com.taldezo.iam.saml2.domain.model.Saml2MetaManager;
import com.taldezo.iam.saml2.infrastructure.service.Saml2MetaManagerImpl;
import com.google.inject.PrivateModule;

public final class Saml2MetaAliasFactoryModule extends PrivateModule {

	@Override
	protected void configure() {
		bind(Saml2MetaManager.class).to(Saml2MetaManagerImpl.class);
		expose(Saml2MetaManager.class);
	}
}
