/*
 * Holds shared OAuth 2 constants and two helpers for OAuth 2 error replies.
 * generateErrorResponseBody returns the JSON error body as a string, and
 * markResponseAsBadRequestWithJson sets only the status and headers and writes no body.
 */
package com.taldezo.iam.login.app.misc.oauth2;

import com.taldezo.iam.oauth2.domain.model.OAuth2Param;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;
import com.fasterxml.jackson.jr.ob.JSON;
import com.fasterxml.jackson.jr.ob.JSONComposer;
import com.fasterxml.jackson.jr.ob.comp.ObjectComposer;
import com.nimbusds.oauth2.sdk.GrantType;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;

import lombok.experimental.UtilityClass;

@UtilityClass
public class OAuth2Utils {
	public static final String GRANT_TYPE_AUTHORIZATION_CODE = GrantType.AUTHORIZATION_CODE.getValue();
	public static final String GRANT_TYPE_REFRESH = GrantType.REFRESH_TOKEN.getValue();
	public static final String GRANT_TYPE_CLIENT_CREDENTIALS = GrantType.CLIENT_CREDENTIALS.getValue();
	public static final String GRANT_TYPE_TOKEN_EXCHANGE = GrantType.TOKEN_EXCHANGE.getValue();

	public static final String SCOPE_OPENID = "openid";

	public static final String RESPONSE_TYPE_CODE = "code";

	/**
	 * Parameter names come from OAuth2Param. An empty Optional leaves its key out of the object
	 * entirely instead of writing null, so only the error key is always present.
	 */
	public static String generateErrorResponseBody(OAuth2Error errorType, Optional<String> errorDescription,
	                                               Optional<String> errorUri) throws IOException {
		ObjectComposer<JSONComposer<String>> builder = JSON.std.composeString()
				.startObject()
				.put(OAuth2Param.ERROR.getParameterName(), errorType.getParameterValue());
		if (errorDescription.isPresent()) {
			builder.put(OAuth2Param.ERROR_DESCRIPTION.getParameterName(), errorDescription.get());
		}
		if (errorUri.isPresent()) {
			builder.put(OAuth2Param.ERROR_URI.getParameterName(), errorUri.get());
		}
		// end() closes the JSON object and finish() returns the composed text; both are needed,
		// because without end() the object would not be closed.
		return builder.end().finish();
	}

	public static void markResponseAsBadRequestWithJson(HttpServletResponse response) {
		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		response.setHeader("Cache-Control", "no-store");
		response.setHeader("Pragma", "no-cache");
		response.setContentType("application/json;charset=UTF-8");
	}
}
