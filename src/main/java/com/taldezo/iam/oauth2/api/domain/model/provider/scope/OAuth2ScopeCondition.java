package com.taldezo.iam.oauth2.api.domain.model.provider.scope;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.oauth2.api.application.configuration.provider.scope.OAuth2ScopeConditionConfig;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;

/**
 * An OAuth 2.0 scope condition may be used to prevent certain {@link OAuth2Scope} from a client to be used.
 */
@LogicForConfig(OAuth2ScopeConditionConfig.class)
public interface OAuth2ScopeCondition {

	/**
	 * Returns false to keep this scope from being used; each scope is checked on its own.
	 */
	boolean isAllowed(OAuth2Scope scope);

}
