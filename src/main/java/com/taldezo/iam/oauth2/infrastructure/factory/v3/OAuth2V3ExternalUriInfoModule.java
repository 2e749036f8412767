package com.taldezo.iam.oauth2.infrastructure.factory.v3;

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

/**
 * Overrides {@link ExternalUriInfo} for the OAuth 2.0 v3.0 API.
 *
 */
public final class OAuth2V3ExternalUriInfoModule extends PrivateModule {

	@Provides
	@RequestScoped
	@Exposed
	ExternalUriInfo provideExternalUriInfo(ExternalUriInfoFactory factory) {
		return factory.getExternalUriInfo();
	}

	@Provides
	@RequestScoped
	ExternalLinkCreation canCreateLinksForExternalBaseUri() {
		// Compares whole path elements, so "/iam/oauth2/v3" and "/iam/oauth2/v3/" match but
		// "/iam/myoauth2/v3" does not. Only the raw path of the base URI is checked; the resource
		// URI info is ignored.
		return (baseUriInfo, resourceUriInfo) -> Paths.get(baseUriInfo.getBaseUri().getRawPath()).endsWith("oauth2/v3");
	}

	@Provides
	@RequestScoped
	BaseUriDerivation deriveBaseUri() {
		// Make sure the configured value ends with a "/" so that the derivation of base URI info doesn't go wrong.
		return configuredBaseUriValue -> {
			var safeConfiguredValue = Strings.CS.appendIfMissing(configuredBaseUriValue, "/");
			return URI.create(safeConfiguredValue).resolve("oauth2/v3").toString();
		};
	}

	@Override
	protected void configure() {
		// provides methods above should be used
	}

}
