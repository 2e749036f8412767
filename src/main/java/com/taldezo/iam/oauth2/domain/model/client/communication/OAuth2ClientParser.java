/*
 * Turns token endpoint and pushed authorization request response bodies into values: a parsed
 * token map, the access token taken from it, and a request URI.
 */
package com.taldezo.iam.oauth2.domain.model.client.communication;

import com.taldezo.iam.login.api.domain.model.oauth2.AccessToken;

import java.net.URI;
import java.util.Map;
import java.util.Optional;

public interface OAuth2ClientParser {

	Map<String, Object> parseAccessTokenResponse(String accessTokenResponseBody);

	Optional<AccessToken> extractAccessToken(Map<String, Object> parsedAccessTokenResponse);

	URI parsePushedAuthorizationRequestRequestUri(final String pushedAuthorizationRequestResponseBody);

}
