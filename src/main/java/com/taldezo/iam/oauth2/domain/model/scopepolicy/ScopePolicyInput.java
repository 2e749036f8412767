/*
 * Record pairing the requested scopes, kept as an ordered list, with an AllowedScopes value.
 */
package com.taldezo.iam.oauth2.domain.model.scopepolicy;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.AllowedScopes;

import java.util.List;

public record ScopePolicyInput(List<OAuth2Scope> requestedScopes, AllowedScopes allowedScopes) {
}
