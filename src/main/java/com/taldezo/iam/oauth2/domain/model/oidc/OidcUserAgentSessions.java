/*
 * Holds a user agent's session id together with its list of OAuth 2 sessions at authorization
 * servers, kept as a flow attribute scoped to the user session. Changes go through
 * withAddedSession, which builds a new instance instead of editing the list. mapify and demapify
 * turn the whole value, including each nested session, into mapified values under fixed keys so it
 * can be stored and restored.
 */
package com.taldezo.iam.oauth2.domain.model.oidc;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.base.misc.collection.Pair;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionScopedFlowAttribute;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2SessionId;

import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

/**
 * Tracks the OAuth 2 sessions a user agent holds at different authorization servers.
 */
public record OidcUserAgentSessions(OidcUserAgentSessionId userAgentSessionId,
                                     List<OidcUserAgentSessions.OidcUserAgentSession> sessions)
    implements UserSessionScopedFlowAttribute<OidcUserAgentSessions> {

  private static final String USER_AGENT_ID_KEY = "userAgentSessionId";
  private static final String SESSIONS_KEY = "sessions";

  /**
   * Starts with a newly generated random id and an unmodifiable empty list, so sessions can only
   * be added through withAddedSession.
   */
  public OidcUserAgentSessions() {
    this(OidcUserAgentSessionId.generateRandomOidcUserAgentId(), Collections.emptyList());
  }

  public OidcUserAgentSessions withAddedSession(OidcUserAgentSession session) {
    // Stream.toList yields an unmodifiable list. Duplicates are not checked, so adding a second
    // session for the same server leaves two entries.
    return new OidcUserAgentSessions(userAgentSessionId, Stream.concat(sessions.stream(), Stream.of(session)).toList());
  }

  public List<Pair<AuthorizationServerId, OAuth2SessionId>> authorizationServerSessions(){
    // Gives one pair per stored session in insertion order, so a server holding two sessions
    // appears twice.
    return sessions.stream().map(s -> Pair.pair(s.asId(), s.sessionId())).toList();
  }


  @Override
  public OidcUserAgentSessions copyAttribute() {
    // List.copyOf returns an unmodifiable copy and throws on null elements, so a session list
    // containing null fails here.
    return new OidcUserAgentSessions(userAgentSessionId, List.copyOf(sessions));
  }

  @Override
  public OidcUserAgentSessions mergeWith(OidcUserAgentSessions newAttribute) {
    // The current value is ignored and the newer attribute replaces it wholesale, dropping any
    // sessions held only by the old one.
    return newAttribute;
  }

  @Override
  public MapifiedValues mapify() {
    return MapifiedValuesBuilder.mapifiedValues()
        .put(USER_AGENT_ID_KEY, userAgentSessionId.id())
        .putIfNotEmpty(SESSIONS_KEY, sessions.stream().map(OidcUserAgentSession::mapify).toList())
        .build();
  }

  public static OidcUserAgentSessions demapify(MapifiedValues values) {
    // Reads back the keys that mapify writes. The id is cast to String, so a stored non-string
    // value throws ClassCastException.
    return new OidcUserAgentSessions(new OidcUserAgentSessionId((String) values.get(USER_AGENT_ID_KEY)),
        values.demapifyList(SESSIONS_KEY, OidcUserAgentSession::demapify));
  }

  /**
   * One session of the user agent at one authorization server, recording the client, the OAuth 2
   * session id and the subject.
   */
  public record OidcUserAgentSession(AuthorizationServerId asId, OAuth2ClientId clientId, OAuth2SessionId sessionId,
                                      String sub) implements Mapifiable {

    private static final String AS_ID_KEY = "asId";
    private static final String CLIENT_ID_KEY = "clientId";
    private static final String SESSION_ID_KEY = "sessionId";
    private static final String SUB_KEY = "sub";

    public static OidcUserAgentSession demapify(MapifiedValues values) {
      // Rebuilds each id type from its string form, using the same keys that mapify writes.
      return new OidcUserAgentSession(AuthorizationServerId.authorizationServerId((String) values.get(AS_ID_KEY)),
          OAuth2ClientId.oAuth2ClientId((String) values.get(CLIENT_ID_KEY)),
          OAuth2SessionId.oAuth2SessionId((String) values.get(SESSION_ID_KEY)),
          (String) values.get(SUB_KEY)
      );
    }

    @Override
    public MapifiedValues mapify() {
      return MapifiedValuesBuilder.mapifiedValues()
          .put(AS_ID_KEY, asId.id())
          .put(CLIENT_ID_KEY, clientId.id())
          .put(SESSION_ID_KEY, sessionId.getId())
          .put(SUB_KEY, sub)
          .build();
    }


  }
}
