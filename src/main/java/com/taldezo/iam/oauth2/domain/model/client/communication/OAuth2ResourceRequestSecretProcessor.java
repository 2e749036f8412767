/*
 * Adds an access token to an outgoing resource request by appending to caller-supplied parameter
 * and header lists, which the resource request logic then builds into the request.
 */
package com.taldezo.iam.oauth2.domain.model.client.communication;

import com.taldezo.iam.core.domain.model.http.HttpRequestHeader;
import com.taldezo.iam.core.domain.model.http.HttpRequestParameter;
import com.taldezo.iam.login.api.domain.model.oauth2.AccessToken;

import java.util.List;

public interface OAuth2ResourceRequestSecretProcessor {

	/**
	 * Returns nothing, so any token placement works only by mutating the given lists in place.
	 */
	void putAccessTokenInRequestData(
		final AccessToken accessToken,
		final List<HttpRequestParameter> parameters,
		final List<HttpRequestHeader> headers);

}
