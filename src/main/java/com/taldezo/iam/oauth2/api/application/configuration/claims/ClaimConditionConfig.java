package com.taldezo.iam.oauth2.api.application.configuration.claims;

import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;

/**
 * A claim condition config is a special plugin type, allowing you to add configurable
 * conditions to other plugins.
 */
public interface ClaimConditionConfig {

	/**
	 * Builds the condition that decides whether a claim is added to the issued token.
	 */
	ClaimCondition logic();
}
