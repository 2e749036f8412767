/*
 * Defines how the redirect back to the client is built after a code grant. It uses the validated
 * request, issued code, granted scopes, session, client and hybrid flow tokens, and returns a
 * response builder rather than a finished URI.
 */
package com.taldezo.iam.oauth2.domain.service.codegrant;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2OidcAuthorizationRequestAttributes;
import com.taldezo.iam.oauth2.domain.model.response.OAuth2ResponseBuilder;
import com.taldezo.iam.oauth2.domain.model.token.SessionInfo;

import java.util.Set;

public interface OAuth2OidcCodeGrantRedirectUriGenerator {

    OAuth2ResponseBuilder codeGrantUri(OAuth2OidcAuthorizationRequestAttributes oauth2RequestAttributes,
            OAuth2AuthorizationCode authorizationCode, Set<OAuth2Scope> grantedScopes, SessionInfo sessionInfo,
            OAuth2Client client, OpenIdConnectHybridFlowTokens hybridFlowTokens);
}
