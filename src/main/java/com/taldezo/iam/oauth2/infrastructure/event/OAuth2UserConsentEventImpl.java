/*
 * Holds one consent decision: which scopes the user accepted, which were denied and which are
 * always granted, for one client and authorization server. It passes the creation data, a fixed
 * description and the user id to the shared user event base. Its own fields are exposed through
 * fluent public getters such as acceptedScopes(), with no get prefix. Instances come from a direct
 * constructor call or from the generated builder, and each one reports the consent event type.
 */
package com.taldezo.iam.oauth2.infrastructure.event;

import com.taldezo.iam.base.api.domain.model.event.EventType;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.common.domain.model.event.AbstractUserEvent;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.event.OAuth2UserConsentEvent;
import com.taldezo.iam.oauth2.domain.model.event.OAuth2EventTypes;

import java.util.Set;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;

/**
 * Implementation of the {@link OAuth2UserConsentEvent}.
 *
 */
@Accessors(fluent = true)
public class OAuth2UserConsentEventImpl extends AbstractUserEvent implements OAuth2UserConsentEvent {

   /**
    * The class-level Accessors setting makes Lombok name this getter acceptedScopes(). The null
    * checks come from the annotated constructor parameters.
    */
   @Getter(value = AccessLevel.PUBLIC)
   @NonNull
   private final Set<OAuth2Scope> acceptedScopes;

   @Getter(value = AccessLevel.PUBLIC)
   @NonNull
   private final Set<OAuth2Scope> deniedScopes;

   @Getter(value = AccessLevel.PUBLIC)
   @NonNull
   private final Set<OAuth2Scope> alwaysGrantedScopes;

   @Getter(value = AccessLevel.PUBLIC)
   @NonNull
   private final OAuth2ClientId clientId;

   @Getter(value = AccessLevel.PUBLIC)
   @NonNull
   private final AuthorizationServerId authorizationServerId;

   /**
    * The generated builder lets callers set these arguments by name. Only the scope sets, the
    * client id and the server id are checked for null. eventCreationData and userId go to the base
    * class unchecked.
    */
   @Builder
   public OAuth2UserConsentEventImpl(final EventCreationData eventCreationData, final UserId userId,
            @NonNull final Set<OAuth2Scope> acceptedScopes, @NonNull final Set<OAuth2Scope> deniedScopes,
            @NonNull final Set<OAuth2Scope> alwaysGrantedScopes, @NonNull final OAuth2ClientId clientId,
            @NonNull final AuthorizationServerId authorizationServerId) {
      // Every consent event carries this same description text, while its classification comes
      // from type().
      super(eventCreationData, "OAuth 2.0 User Consent", userId);
      this.acceptedScopes = acceptedScopes;
      this.deniedScopes = deniedScopes;
      this.alwaysGrantedScopes = alwaysGrantedScopes;
      this.clientId = clientId;
      this.authorizationServerId = authorizationServerId;
   }

   @Override
   public EventType type() {
      return OAuth2EventTypes.OAUTH2_USER_CONSENT;
   }

}
