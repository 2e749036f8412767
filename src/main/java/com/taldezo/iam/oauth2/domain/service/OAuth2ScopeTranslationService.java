/*
 * Interface that translates scopes per authorization server. It maps a single OAuth2Scope to an
 * optional string, or a list of scope attributes to a new list, so the same scope can translate
 * differently on each server.
 */
package com.taldezo.iam.oauth2.domain.service;

import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.provider.OAuth2ScopeAttribute;

import java.util.List;
import java.util.Optional;

public interface OAuth2ScopeTranslationService {

  Optional<String> translateScope(AuthorizationServerId authorizationServerId, OAuth2Scope scope);

  List<OAuth2ScopeAttribute> translateScopeNames(AuthorizationServerId authorizationServerId, List<OAuth2ScopeAttribute> scopes);

}
