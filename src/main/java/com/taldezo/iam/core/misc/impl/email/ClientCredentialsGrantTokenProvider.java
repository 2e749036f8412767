/*
 * Declares two accessors: a loader for OAuth2 client-credentials access tokens and the URI of a
 * token endpoint.
 */
package com.taldezo.iam.core.misc.impl.email;

import com.taldezo.iam.core.domain.service.OAuth2ClientCredentialsGrantAccessTokenLoader;

import java.net.URI;

public interface ClientCredentialsGrantTokenProvider {

  OAuth2ClientCredentialsGrantAccessTokenLoader getRemoteAccessTokenLoader();

  URI getTokenEndpointURL();
}
