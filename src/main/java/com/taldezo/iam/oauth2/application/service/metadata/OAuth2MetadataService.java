/*
 * Serves OAuth 2.0 authorization server metadata by handing the injected settings to an extractor
 * built around the injected URI composer. Both fields are set once at construction, so every call
 * works from the same settings and composer.
 */
package com.taldezo.iam.oauth2.application.service.metadata;

import com.taldezo.iam.oauth2.domain.model.metadata.OAuth2AsCentricEndpointUriComposer;
import com.taldezo.iam.oauth2.domain.model.metadata.OAuth2MetadataIssuerValidationException;
import com.taldezo.iam.oauth2.domain.model.metadata.OAuth2MetadataSettings;
import com.taldezo.iam.oauth2.domain.service.metadata.OAuth2MetadataExtractor;
import com.nimbusds.oauth2.sdk.as.AuthorizationServerMetadata;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class OAuth2MetadataService {

	private final OAuth2MetadataSettings metadataSettings;
	private final OAuth2AsCentricEndpointUriComposer uriComposer;

	public AuthorizationServerMetadata provideMetadata() throws OAuth2MetadataIssuerValidationException {
		// A new extractor is built on each call, and any issuer validation exception it raises
		// passes to the caller unhandled.
		return new OAuth2MetadataExtractor(this.uriComposer).extractAuthorizationServerMetadata(this.metadataSettings);
	}

}
