package com.taldezo.iam.saml2.infrastructure.factory;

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
 * Guice module that provides the {@link ExternalUriInfo} and strategies/calculations needed by the {@link ExternalUriInfoFactory}.
 */
public final class Saml2ExternalUriInfoModule extends PrivateModule {

	@Override
	protected void configure() {
		// no binding
	}

	@Provides
	@RequestScoped
	@Exposed
	ExternalUriInfo provideExternalUriInfo(ExternalUriInfoFactory factory) {
		return factory.getExternalUriInfo();
	}

	@Provides
	@RequestScoped
	ExternalLinkCreation canCreateLinksForExternalBaseUri() {
		// Links are created only when the last segment of the external base path is exactly saml2;
		// Path.endsWith compares whole name elements, so /mysaml2 does not match.
		return (externalUriInfo, uriInfo) -> Paths.get(externalUriInfo.getBaseUri().getRawPath()).endsWith("saml2");
	}

	/**
	 * @return the base uri derived from the configured base uri value, resolved against {@code saml2}.
	 */
	@Provides
	@RequestScoped
	BaseUriDerivation deriveBaseUri() {
		return configuredBaseUriValue -> URI.create(Strings.CS.appendIfMissing(configuredBaseUriValue, "/"))
				.resolve("saml2")
				.toString();
	}

}
