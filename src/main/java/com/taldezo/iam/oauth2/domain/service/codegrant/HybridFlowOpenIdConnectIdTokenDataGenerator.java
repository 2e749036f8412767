/*
 * Defines how ID token data is built for the OpenID Connect hybrid flow from four inputs: the
 * validated authentication request, the session info, the granted scopes and the user agent
 * session id.
 */
package com.taldezo.iam.oauth2.domain.service.codegrant;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.codegrant.OpenIdConnectAuthenticationRequestAttributes;
import com.taldezo.iam.oauth2.domain.model.oidc.OidcUserAgentSessionId;
import com.taldezo.iam.oauth2.domain.model.token.OpenIdConnectIdTokenData;
import com.taldezo.iam.oauth2.domain.model.token.SessionInfo;

import java.util.Set;

public interface HybridFlowOpenIdConnectIdTokenDataGenerator {

    OpenIdConnectIdTokenData generateIdTokenData(OpenIdConnectAuthenticationRequestAttributes oidcRequest,
            SessionInfo sessionInfo, Set<OAuth2Scope> grantedScopes, OidcUserAgentSessionId oidcUserAgentSessionId);

}
