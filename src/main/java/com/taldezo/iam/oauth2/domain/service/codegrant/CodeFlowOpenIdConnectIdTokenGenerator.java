/*
 * Declares one operation that creates an OpenID Connect ID token for the authorization code flow
 * from the authentication request, session info, granted scopes and an optional user agent session
 * id. It returns nothing, so the token reaches callers through assignment, not as a result.
 */
package com.taldezo.iam.oauth2.domain.service.codegrant;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.codegrant.OpenIdConnectAuthenticationRequestAttributes;
import com.taldezo.iam.oauth2.domain.model.oidc.OidcUserAgentSessionId;
import com.taldezo.iam.oauth2.domain.model.token.SessionInfo;

import java.util.Optional;
import java.util.Set;

public interface CodeFlowOpenIdConnectIdTokenGenerator {

     void generateAndAssignIdToken(OpenIdConnectAuthenticationRequestAttributes authenticationRequest,
                                  SessionInfo sessionInfo,
                                  Set<OAuth2Scope> scopes,
                                  Optional<OidcUserAgentSessionId> userAgentSessionId);
}
