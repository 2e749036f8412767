package com.taldezo.iam.login.app.misc.oauth2.provider.servlet.v3.clientcredentialsgrant;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Interface with the defined behavior to handle OAuth 2.0 client credentials grant requests.
 */
public interface OAuth2V3ClientCredentialsGrantRequestHandler {

    /**
     * Processes an OAuth 2.0 client credentials grant request.
     * <p>
     * The behavior covers the handling from an incoming API call until a valid token is issued.
     *
     * @param request the incoming API call to be processed.
     * @return processing result.
     */
    OAuth2V3ClientCredentialsGrantRequestHandlerResult handleRequest(HttpServletRequest request);

}
