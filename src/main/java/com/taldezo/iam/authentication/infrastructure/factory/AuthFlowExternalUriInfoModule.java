/*
 * Provides the external URI helpers used by authentication steps. It exposes the request's
 * ExternalUriInfo. Privately, it supplies two lambdas: one derives the base URI, the other decides
 * whether links may be created.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.uri.ExternalUriInfo;
import com.taldezo.iam.common.infrastructure.factory.uriinfo.BaseUriDerivation;
import com.taldezo.iam.common.infrastructure.factory.uriinfo.ExternalLinkCreation;
import com.taldezo.iam.common.infrastructure.factory.uriinfo.ExternalUriInfoFactory;
import com.taldezo.iam.common.infrastructure.request.RequestMethodInfo;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.net.URI;
import java.nio.file.Paths;

import org.apache.commons.lang3.Strings;

/**
 * Module to provide external base URI information, used by some of the steps
 */
public final class AuthFlowExternalUriInfoModule extends PrivateModule {

	@Override
	protected void configure() {
	}

	@Provides
	@RequestScoped
	@Exposed
	ExternalUriInfo provideExternalUriInfo(ExternalUriInfoFactory externalUriInfoFactory) {
		return externalUriInfoFactory.getExternalUriInfo();
	}
	
	/**
	 * Links can only be created for one-shot endpoints or for base URIs ending in "public/authentication".
	 */
	@Provides
	@RequestScoped
	ExternalLinkCreation canCreateLinksForExternalBaseUri(RequestMethodInfo requestMethodInfo) {
		// Links are allowed for any one-shot endpoint. Otherwise Path.endsWith compares whole path
		// elements, so the raw path "/x/public/authentication" matches but
		// "/x/mypublic/authentication" does not.
		return (externalUriInfo, uriInfo) -> requestMethodInfo.oneShotEndpoint() || 
				Paths.get(externalUriInfo.getBaseUri().getRawPath()).endsWith("public/authentication");
	}

	@Provides
	@RequestScoped
	BaseUriDerivation deriveActualBaseUriFromConfiguredValue() {
		return baseUri -> URI.create(Strings.CS.appendIfMissing(baseUri, "/"))
				.resolve("public/authentication")
				.toString();
	}
}
