/*
 * Serves OpenID Connect provider discovery metadata through the same extractor and the same two
 * inputs as the OAuth 2.0 metadata service. The only difference is the extraction method called,
 * which yields provider metadata instead of authorization server metadata.
 */
package com.taldezo.iam.oauth2.application.service.metadata;

import com.taldezo.iam.oauth2.domain.model.metadata.OAuth2AsCentricEndpointUriComposer;
import com.taldezo.iam.oauth2.domain.model.metadata.OAuth2MetadataIssuerValidationException;
import com.taldezo.iam.oauth2.domain.model.metadata.OAuth2MetadataSettings;
import com.taldezo.iam.oauth2.domain.service.metadata.OAuth2MetadataExtractor;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class OpenIdConnectDiscoveryService {

	private final OAuth2MetadataSettings metadataSettings;
	private final OAuth2AsCentricEndpointUriComposer uriComposer;

	public OIDCProviderMetadata provideDiscoveryMetadata() throws OAuth2MetadataIssuerValidationException {
		// A fresh extractor is created per call, and issuer validation failures are passed on to
		// the caller.
		return new OAuth2MetadataExtractor(this.uriComposer).extractOIDCProviderMetadata(this.metadataSettings);
	}

}
