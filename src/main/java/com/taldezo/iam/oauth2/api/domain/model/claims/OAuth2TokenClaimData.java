/*
 * Read-only view of a token's scopes, client id and session id, used during claim extraction.
 */
package com.taldezo.iam.oauth2.api.domain.model.claims;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;

import java.util.Set;

public interface OAuth2TokenClaimData {

	Set<OAuth2Scope> getScopes();

	OAuth2ClientId getClientId();

	OAuth2ClaimSessionId getSessionId();

}
