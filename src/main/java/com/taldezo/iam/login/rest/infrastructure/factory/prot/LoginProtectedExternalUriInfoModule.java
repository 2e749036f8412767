/*
 * Provides the request-scoped ExternalUriInfo for the protected REST area. It also binds,
 * privately, two strategies that tie that area to a protected path segment: one for link creation
 * and one for deriving the base URI.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.prot;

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

public final class LoginProtectedExternalUriInfoModule extends PrivateModule {

	@Provides
	@RequestScoped
	@Exposed
	ExternalUriInfo provideExternalUriInfo(ExternalUriInfoFactory factory) {
		return factory.getExternalUriInfo();
	}

	@Provides
	@RequestScoped
	ExternalLinkCreation canCreateLinksForExternalBaseUri() {
		// Links can be created only when the last path segment of the external base URI is exactly
		// protected. For example, /login/protected qualifies and /login/protected-x does not. The
		// request UriInfo argument is ignored.
		return (externalUriInfo, uriInfo) -> Paths.get(externalUriInfo.getBaseUri().getRawPath())
				.endsWith("protected");
	}

	@Provides
	@RequestScoped
	BaseUriDerivation deriveBaseUri() {
		// A trailing slash is added first so that resolve appends a segment instead of replacing
		// the last one. For example, /login becomes /login/ and then /login/protected; without the
		// slash it would become /protected.
		return configuredBaseUriValue -> URI
				.create(Strings.CS.appendIfMissing(configuredBaseUriValue, "/"))
				.resolve("protected")
				.toString();
	}

	@Override
	protected void configure() {
	}
}
