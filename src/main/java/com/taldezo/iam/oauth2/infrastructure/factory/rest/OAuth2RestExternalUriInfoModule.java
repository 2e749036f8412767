/*
 * A Guice private module exposes the request-scoped ExternalUriInfo produced by
 * ExternalUriInfoFactory. It privately supplies the factory's two strategies: a test for whether
 * links can be made from the external base URI, and a way to derive the base URI by appending an
 * oauth2 segment.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.common.infrastructure.factory.uriinfo.BaseUriDerivation;
import com.taldezo.iam.common.infrastructure.factory.uriinfo.ExternalLinkCreation;
import com.taldezo.iam.common.infrastructure.factory.uriinfo.ExternalUriInfoFactory;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.net.URI;
import java.nio.file.Paths;

import org.apache.commons.lang3.Strings;

public final class OAuth2RestExternalUriInfoModule extends PrivateModule {
	
	@Provides
	@RequestScoped
	@Exposed
	ExternalUriInfo provideExternalUriInfo(ExternalUriInfoFactory factory) {
		return factory.getExternalUriInfo();
	}
	
	@Provides
	@RequestScoped
	ExternalLinkCreation canCreateLinksForExternalBaseUri() {
		// Paths.endsWith compares whole path elements, so the last element must be exactly oauth2.
		// For example, /auth/oauth2/ passes, while /auth/myoauth2 fails.
		return (externalUriInfo, uriInfo) -> Paths.get(externalUriInfo.getBaseUri().getRawPath()).endsWith("oauth2");
	}
	
	@Provides
	@RequestScoped
	BaseUriDerivation deriveBaseUri() {
		// The trailing slash must be added first, or resolve would replace the last segment. For
		// example, /auth becomes /auth/ and resolves to /auth/oauth2; without the slash, /auth
		// would resolve to /oauth2.
		return configuredBaseUriValue -> URI.create(Strings.CS.appendIfMissing(configuredBaseUriValue, "/")).resolve("oauth2").toString();
	}
	
	@Override
	protected void configure() {
		// nothing to do
	}
	
}
