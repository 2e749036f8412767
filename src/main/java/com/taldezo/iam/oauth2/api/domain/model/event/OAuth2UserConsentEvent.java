/*
 * User event that carries the consent data publishUserConsentEvent receives: the accepted, denied
 * and always-granted scope sets, the client id and the authorization server id.
 */
package com.taldezo.iam.oauth2.api.domain.model.event;

import com.taldezo.iam.common.api.domain.model.event.UserEvent;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;

import java.util.Set;

public interface OAuth2UserConsentEvent extends UserEvent {

	Set<OAuth2Scope> acceptedScopes();

	Set<OAuth2Scope> deniedScopes();

	Set<OAuth2Scope> alwaysGrantedScopes();

	OAuth2ClientId clientId();

	AuthorizationServerId authorizationServerId();

}
