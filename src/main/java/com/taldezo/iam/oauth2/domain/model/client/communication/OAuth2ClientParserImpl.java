/*
 * Parses OAuth 2.0 JSON responses and logs each rejection through the injected logger.
 * parseAccessTokenResponse yields an empty map on failure, which extractAccessToken then turns
 * into an empty Optional.
 */
package com.taldezo.iam.oauth2.domain.model.client.communication;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.json.JsonCoding;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.login.api.domain.model.oauth2.AccessToken;
import com.taldezo.iam.oauth2.domain.model.OAuth2Param;

import java.net.URI;
import java.util.Map;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

@Builder
@AllArgsConstructor
public class OAuth2ClientParserImpl implements OAuth2ClientParser {

	@NonNull
	@Getter(AccessLevel.PROTECTED)
	private final ELogger logger;

	@Override
	public Map<String, Object> parseAccessTokenResponse(String accessTokenResponseBody) {

		// Invalid JSON gives an empty map instead of an exception, so callers only need to check
		// for the missing token key.
		Optional<Map<String, Object>> optionalAccessTokenResponse = JsonCoding.tryMapFromJson(accessTokenResponseBody);
		if (optionalAccessTokenResponse.isEmpty()) {
			getLogger().info("Error during OAuth 2.0 SSO: Could not parse Access Token due to invalid JSON syntax.");
			return Map.of();
		}
		Map<String, Object> parsedAccessTokenResponse = optionalAccessTokenResponse.get();
		// A missing key and a JSON null value both read as null here.
		if (parsedAccessTokenResponse.get(OAuth2Param.ACCESS_TOKEN.getParameterName()) == null) {
			getLogger().info("Error during OAuth 2.0 SSO: Access Token not found!");
			return Map.of();
		}
		// toString lets non-string values through, such as the number 42 as "42";
		// extractAccessToken rejects those later.
		if (StringUtils.isBlank(parsedAccessTokenResponse.get(OAuth2Param.ACCESS_TOKEN.getParameterName()).toString())) {
			getLogger().info("Error during OAuth 2.0 SSO: Access Token is blank!");
			return Map.of();
		}
		return parsedAccessTokenResponse;
	}

	@Override
	public Optional<AccessToken> extractAccessToken(Map<String, Object> parsedAccessTokenResponse) {

		if (!parsedAccessTokenResponse.containsKey(OAuth2Param.ACCESS_TOKEN.getParameterName())) {
			getLogger().info("Response does not contain an access token.");
			return Optional.empty();
		}
		Object accessTokenObject = parsedAccessTokenResponse.get(OAuth2Param.ACCESS_TOKEN.getParameterName());
		// Also catches a JSON null stored under the key, which containsKey above accepts.
		if (!(accessTokenObject instanceof String)) {
			getLogger().info(String.format("Access token is not of type String but is of type '%s'.",
					accessTokenObject == null ? "null" : accessTokenObject.getClass().getName()));
			return Optional.empty();
		}
		String accessToken = (String) parsedAccessTokenResponse.get(OAuth2Param.ACCESS_TOKEN.getParameterName());
		if (StringUtils.isBlank(accessToken)) {
			getLogger().info("Access token does not contain a value.");
			return Optional.empty();
		}
		return Optional.of(new AccessToken(accessToken));
	}

	@Override
	public URI parsePushedAuthorizationRequestRequestUri(final String pushedAuthorizationRequestResponseBody) {

		// A missing request_uri makes get return null, so the Optional turns empty and
		// FailureException is thrown. A present but malformed value instead makes URI.create throw
		// IllegalArgumentException.
		return JsonCoding.tryFromJsonToMapOf(pushedAuthorizationRequestResponseBody, String.class)
				.map(m -> m.get(OAuth2Param.REQUEST_URI.getParameterName()))
				.map(URI::create)
				.orElseThrow(() -> new FailureException("Could not parse OAuth 2.0 Pushed Authorization Request response body"));
	}

}
