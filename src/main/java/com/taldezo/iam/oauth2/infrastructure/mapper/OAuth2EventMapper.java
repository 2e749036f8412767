/*
 * Builds the event payload for an OAuth2 user consent event as a fixed five-entry map. Scope
 * collections are reduced to name lists and client and authorization server identifiers to their
 * raw id values, each stored under a key from OAuth2EventPayloadKeys.
 */
package com.taldezo.iam.oauth2.infrastructure.mapper;

import com.taldezo.iam.common.infrastructure.event.EventPayloadData;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.event.OAuth2UserConsentEvent;

import java.util.Map;

import org.mapstruct.Mapper;

@Mapper
public interface OAuth2EventMapper {
  default EventPayloadData mapOAuth2UserConsent(OAuth2UserConsentEvent event) {
    // Map.of throws NullPointerException if any value is null, so the event must carry all three
    // scope sets and both identifiers. The resulting map cannot be modified.
    return new EventPayloadData(Map.of(
        OAuth2EventPayloadKeys.DATA_ACCEPTED_SCOPES, OAuth2Scope.convertToScopeNamesList(event.acceptedScopes()),
      OAuth2EventPayloadKeys.DATA_DENIED_SCOPES, OAuth2Scope.convertToScopeNamesList(event.deniedScopes()),
      OAuth2EventPayloadKeys.DATA_ALWAYS_GRANTED_SCOPES, OAuth2Scope.convertToScopeNamesList(event.alwaysGrantedScopes()),
      OAuth2EventPayloadKeys.DATA_CLIENT_ID, event.clientId().id(),
      OAuth2EventPayloadKeys.DATA_AUTHORIZATION_SERVER_ID, event.authorizationServerId().id()
    ));
  }
}
