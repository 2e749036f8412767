/*
 * Turns an HTTP token-exchange request into either a granted access token or an error response.
 * Both outcomes come back in a Result rather than as an exception.
 */
package com.taldezo.iam.oauth2.domain.service.token;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.OAuth2TokenExchangeErrorResponse;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.OAuth2TokenExchangeGrantAccessToken;

import jakarta.servlet.http.HttpServletRequest;

public interface OAuth2V3TokenExchangeGrantRequestHandler {

    Result<OAuth2TokenExchangeGrantAccessToken, OAuth2TokenExchangeErrorResponse> handleRequest(HttpServletRequest tokenExchangeRequest);

}
