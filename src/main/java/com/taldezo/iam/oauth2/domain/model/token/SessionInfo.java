/*
 * Immutable value holding a session id, username, client id, authorization server id and user
 * authentication date, with Lombok-generated getters, builder and all-arguments constructor.
 */
package com.taldezo.iam.oauth2.domain.model.token;

import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2SessionId;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

@Value
@Builder
@AllArgsConstructor
public class SessionInfo {
    /**
     * The generated constructor, which the builder's build also calls, throws NullPointerException
     * if any of these five fields is null.
     */
    @NonNull
    OAuth2SessionId sessionId;

    @NonNull
    String username;

    @NonNull
    OAuth2ClientId clientId;

    @NonNull
    AuthorizationServerId authorizationServerId;

    @NonNull
    Date userAuthenticationDate;
}
