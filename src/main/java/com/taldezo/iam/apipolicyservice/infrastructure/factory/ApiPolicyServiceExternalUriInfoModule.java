/*
 * Supplies the per-request ExternalUriInfo from the factory while privately fixing two policies:
 * no link is ever treated as external, and the base URI is used unchanged. Only ExternalUriInfo is
 * exposed.
 */
package com.taldezo.iam.apipolicyservice.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.common.infrastructure.factory.uriinfo.BaseUriDerivation;
import com.taldezo.iam.common.infrastructure.factory.uriinfo.ExternalLinkCreation;
import com.taldezo.iam.common.infrastructure.factory.uriinfo.ExternalUriInfoFactory;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

public final class ApiPolicyServiceExternalUriInfoModule extends PrivateModule {

	@Provides
	@RequestScoped
	@Exposed
	ExternalUriInfo provideExternalUriInfo(ExternalUriInfoFactory factory) {
		// Request scope means the factory is asked once per request and the result is reused
		// within it.
		return factory.getExternalUriInfo();
	}

	@Override
	protected void configure() {
		bind(ExternalLinkCreation.class).toInstance((externalUriInfo, uriInfo) -> false);
		bind(BaseUriDerivation.class).toInstance(baseUri -> baseUri);
	}
}
