/*
 * A single accessor exposes the scope conditions, the only setting this type carries.
 */
package com.taldezo.iam.oauth2.domain.model.codegrant;

import com.taldezo.iam.oauth2.api.domain.model.provider.scope.OAuth2ScopeCondition;

import java.util.List;

/**
 * Filters the requested scopes that the consent step shows to the user: a scope is offered when
 * one of these conditions allows it.
 */
public interface OAuth2ScopesSettings {

    /**
     * With an empty list, no condition can allow a scope.
     */
    List<OAuth2ScopeCondition> scopeConditions();
}
