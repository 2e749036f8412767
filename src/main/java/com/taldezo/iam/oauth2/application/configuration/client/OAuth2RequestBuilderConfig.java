package com.taldezo.iam.oauth2.application.configuration.client;

import com.taldezo.iam.oauth2.domain.model.client.OAuth2RequestBuilder;

/**
 * Request builder used for calling a remote resource.
 */
public interface OAuth2RequestBuilderConfig {

	/**
	 * Retrieves the request builder.
	 *
	 * @return the request builder to use
	 */
	OAuth2RequestBuilder logic();
}
