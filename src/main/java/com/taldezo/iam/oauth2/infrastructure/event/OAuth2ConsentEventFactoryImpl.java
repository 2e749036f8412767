/*
 * Builds an OAuth 2.0 user consent event from the scopes, client and authorization server involved
 * in a user's decision, then hands it to the event publisher in a single call. Both collaborators
 * are injected as providers and resolved inside each publish call, not when the factory is
 * constructed.
 */
package com.taldezo.iam.oauth2.infrastructure.event;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.base.domain.model.event.EventPublisher;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.event.OAuth2ConsentEventFactory;
import com.taldezo.iam.oauth2.api.domain.model.event.OAuth2UserConsentEvent;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Set;

import lombok.NonNull;

/**
 * Implementation of the {@link OAuth2ConsentEventFactory}.
 *
 */
public class OAuth2ConsentEventFactoryImpl implements OAuth2ConsentEventFactory {

   /**
    * Queried once per published event, and its result goes straight into the event constructor.
    */
   private final Provider<EventCreationData> creationData;
   private final Provider<EventPublisher> eventPublisher;

   @Inject
   public OAuth2ConsentEventFactoryImpl(@NonNull final Provider<EventCreationData> creationData,
            @NonNull final Provider<EventPublisher> eventPublisher) {
      this.creationData = creationData;
      this.eventPublisher = eventPublisher;
   }

   @Override
   public void publishUserConsentEvent(final UserId iamUserId, final Set<OAuth2Scope> grantedScopes,
            final Set<OAuth2Scope> deniedScopes, final Set<OAuth2Scope> alwaysGrantedScopes, final OAuth2ClientId clientId,
            final AuthorizationServerId authorizationServerId) {
      // The granted scopes become the event's accepted scopes. The constructor throws on a null
      // scope set, client id or server id, and in that case nothing is published.
      final OAuth2UserConsentEvent event = new OAuth2UserConsentEventImpl(creationData.get(), iamUserId, grantedScopes,
               deniedScopes, alwaysGrantedScopes, clientId, authorizationServerId);
      eventPublisher.get().publish(event);
   }
}
