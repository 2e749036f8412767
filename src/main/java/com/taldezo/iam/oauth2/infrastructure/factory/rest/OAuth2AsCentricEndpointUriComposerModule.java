/*
 * A Guice private module exposes a request-scoped OAuth2AsCentricEndpointUriComposer. The composer
 * is derived from the absolute path of the current external request URI.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.oauth2.domain.model.metadata.OAuth2AsCentricEndpointUriComposer;
import com.taldezo.iam.oauth2.domain.service.metadata.OAuth2MetadataRequestUriToProviderUriConverter;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

public final class OAuth2AsCentricEndpointUriComposerModule extends PrivateModule {
	
	@Provides
	@RequestScoped
	@Exposed
	OAuth2AsCentricEndpointUriComposer provideAsCentricEndpointUriComposer(final ExternalUriInfo uriInfo) {
		// The absolute path of the incoming metadata request is first converted to the provider
		// URI, and the composer builds endpoint URIs relative to that result. This is why the
		// composer has to be recomputed per request.
		return OAuth2AsCentricEndpointUriComposer.asCentricEndpointUriComposer(OAuth2MetadataRequestUriToProviderUriConverter.convert(uriInfo.getAbsolutePath()));
	}
	
	@Override
	protected void configure() {
		// nothing to do
	}
}
