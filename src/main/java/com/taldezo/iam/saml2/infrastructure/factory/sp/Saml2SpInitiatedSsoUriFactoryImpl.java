/*
 * Builds the absolute external URI that starts SP-initiated SSO and carries the SSO id as a query
 * parameter.
 */
package com.taldezo.iam.saml2.infrastructure.factory.sp;

import com.taldezo.iam.common.infrastructure.factory.uri.AbsoluteExternalViewUriFactory;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpInitiatedSsoId;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpInitiatedSsoUriFactory;
import com.taldezo.iam.saml2.infrastructure.sp.Saml2SpJerseyUrls;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;

/**
 * Creates the JAX-RS URIs for SAML2 SP-initiated SSO initiation.
 */
public final class Saml2SpInitiatedSsoUriFactoryImpl implements Saml2SpInitiatedSsoUriFactory {

	private static final String SP_INITIATED_SSO_ID_QUERY_PARAMETER_NAME = "id";

	/**
	 * Held as a Provider, so the URI factory is obtained through get on every create call rather
	 * than once at construction.
	 */
	private final Provider<AbsoluteExternalViewUriFactory> absoluteExternalViewUriFactory;

	@Inject
	Saml2SpInitiatedSsoUriFactoryImpl(Provider<AbsoluteExternalViewUriFactory> absoluteExternalViewUriFactory) {
		this.absoluteExternalViewUriFactory = absoluteExternalViewUriFactory;
	}

	@Override
	public URI create(Saml2SpInitiatedSsoId id) {
		// Resolves the relative SSO init path to an absolute external URI, then appends the id, so
		// a base path p yields p?id=<id.toString()>; UriBuilder encodes the value.
		return UriBuilder.fromUri(absoluteExternalViewUriFactory.get().createAbsoluteUri(Saml2SpJerseyUrls.SSO_INIT_URI.uri()))
				.queryParam(SP_INITIATED_SSO_ID_QUERY_PARAMETER_NAME, id.toString())
				.build();
	}
}
