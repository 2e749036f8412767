package com.taldezo.iam.oauth2.api.domain.model.claims.conditions;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;

import java.util.Set;

/**
 * Interface to decide if a value can be added or not.
 */
public interface ClaimCondition {

	/**
	 * Decides from the given scope set only; no user or client is passed in.
	 */
	boolean isSatisfied(Set<OAuth2Scope> scopes);

}
