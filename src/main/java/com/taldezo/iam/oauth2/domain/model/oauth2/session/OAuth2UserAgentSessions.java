/*
 * Records which authorization-server sessions the user agent has used in the current
 * authentication session, as an ordered list of server id and session id pairs. withAddedSession
 * returns a new record with one more entry, and authorizationServerSessions exposes the list as
 * pairs. mergeWith keeps only the new value. mapify and demapify convert the list to and from a
 * list of nested maps, which the inner record produces.
 */
package com.taldezo.iam.oauth2.domain.model.oauth2.session;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.base.misc.collection.Pair;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionScopedFlowAttribute;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2SessionId;

import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

/**
 * Represents the OAuth 2.0 user-agent session IDs that have been used during the current authentication session.
 *
 * @param sessions list of user-agent sessions
 */
public record OAuth2UserAgentSessions(List<OAuth2UserAgentSession> sessions)
        implements UserSessionScopedFlowAttribute<OAuth2UserAgentSessions> {

    private static final String SESSIONS_KEY = "sessions";

    public OAuth2UserAgentSessions() {
        // Starts with no sessions, so mapify writes nothing for a fresh attribute.
        this(Collections.emptyList());
    }

    public OAuth2UserAgentSessions withAddedSession(OAuth2UserAgentSession session) {
        // Appends at the end and keeps insertion order; there is no duplicate check, so the same
        // server and session pair can appear twice. The resulting list from toList is
        // unmodifiable.
        return new OAuth2UserAgentSessions(Stream.concat(sessions.stream(), Stream.of(session)).toList());
    }

    public List<Pair<AuthorizationServerId, OAuth2SessionId>> authorizationServerSessions() {
        return sessions.stream()
                .map(s -> Pair.pair(s.asId(), s.sessionId())).toList();
    }

    @Override
    public OAuth2UserAgentSessions copyAttribute() {
        // List.copyOf throws NullPointerException if the list contains a null entry.
        return new OAuth2UserAgentSessions(List.copyOf(sessions));
    }

    @Override
    public OAuth2UserAgentSessions mergeWith(OAuth2UserAgentSessions newAttribute) {
        return newAttribute;
    }

    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues()
                .putIfNotEmpty(SESSIONS_KEY, sessions.stream().map(OAuth2UserAgentSession::mapify).toList())
                .build();
    }

    public static OAuth2UserAgentSessions demapify(MapifiedValues values) {
        return new OAuth2UserAgentSessions(values.demapifyList(SESSIONS_KEY, OAuth2UserAgentSession::demapify));
    }

    /**
     * Represents a {@link OAuth2UserAgentSession} of a specific {@link AuthorizationServerId}.
     *
     * @param asId      the {@link AuthorizationServerId}
     * @param sessionId the {@link OAuth2SessionId}
     */
    public record OAuth2UserAgentSession(
            AuthorizationServerId asId,
            OAuth2SessionId sessionId)
            implements Mapifiable {

        private static final String AS_ID_KEY = "asId";
        private static final String SESSION_ID_KEY = "sessionId";

        /**
         * Both values are cast to String, so a stored value of another type throws
         * ClassCastException.
         */
        public static OAuth2UserAgentSession demapify(MapifiedValues values) {
            return new OAuth2UserAgentSession(
                    AuthorizationServerId.authorizationServerId((String) values.get(AS_ID_KEY)),
                    OAuth2SessionId.oAuth2SessionId((String) values.get(SESSION_ID_KEY)));
        }

        public MapifiedValues mapify() {
            return MapifiedValuesBuilder.mapifiedValues()
                    .put(AS_ID_KEY, asId.id())
                    .put(SESSION_ID_KEY, sessionId.getId())
                    .build();
        }
    }
}
