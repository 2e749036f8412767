/*
 * Reads the resource name for the current request from the path segment bound to the
 * "resourceName" template id.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest.resource;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.common.infrastructure.util.UriSegmentExtractor;
import com.taldezo.iam.oauth2.domain.model.resource.OAuth2ResourceName;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import org.glassfish.jersey.server.ExtendedUriInfo;

public final class OAuth2ResourceNameModule extends PrivateModule {

	@Exposed
	@Provides
	@RequestScoped
	OAuth2ResourceName provideOAuth2ResourceName(ExtendedUriInfo uriInfo) {
		// A URI without that segment raises a ViolationException rather than yielding an empty
		// name.
		return UriSegmentExtractor.extractSegmentWithId("resourceName", uriInfo).map(
				OAuth2ResourceName::new).orElseThrow(
				() -> new ViolationException("resourceName cannot be extracted from URI"));
	}

	@Override
	protected void configure() {

	}

}
