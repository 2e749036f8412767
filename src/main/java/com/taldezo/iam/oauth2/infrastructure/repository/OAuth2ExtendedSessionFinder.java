package com.taldezo.iam.oauth2.infrastructure.repository;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.infrastructure.db.DbInstantConverter;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2CustomSessionAttribute;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2ExtendedSession;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2Session;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2SessionClaims;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2SessionId;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Record;
import org.jooq.Result;

import static com.taldezo.iam.base.api.domain.model.exception.ViolationException.checkPresent;
import static com.taldezo.iam.core.misc.token.KnownTokenTypes.OAUTH2;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.Oauth2SessionTable.OAUTH2_SESSION;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.TokenAssignmentTable.TOKEN_ASSIGNMENT;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.TokenTable.TOKEN;
import static com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId.authorizationServerId;
import static com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId.oAuth2ClientId;
import static com.taldezo.iam.oauth2.domain.model.session.OAuth2SessionId.oAuth2SessionId;
import static com.taldezo.iam.oauth2.infrastructure.repository.OAuth2ExtendedSessionFinder.OAuth2ExtendedSessionResult.ResultState.SESSION_EXPIRED;
import static com.taldezo.iam.oauth2.infrastructure.repository.OAuth2ExtendedSessionFinder.OAuth2ExtendedSessionResult.ResultState.SESSION_NOT_FOUND;
import static com.taldezo.iam.oauth2.infrastructure.repository.OAuth2ExtendedSessionFinder.OAuth2ExtendedSessionResult.ResultState.VALID;
import static com.taldezo.iam.oauth2.infrastructure.repository.OAuth2SessionFinder.oAuth2SessionFinder;
import static com.taldezo.iam.oauth2.infrastructure.repository.OAuth2SessionRepositoryFields.TOKEN_AUTHORIZATION_SERVER_ID;
import static com.taldezo.iam.oauth2.infrastructure.repository.OAuth2SessionRepositoryFields.TOKEN_AUTH_TIMESTAMP;
import static com.taldezo.iam.oauth2.infrastructure.repository.OAuth2SessionRepositoryFields.TOKEN_CLIENT_ID;
import static com.taldezo.iam.oauth2.infrastructure.repository.OAuth2SessionRepositoryFields.TOKEN_SCOPES;
import static com.taldezo.iam.oauth2.infrastructure.repository.OAuth2SessionRepositoryFields.TOKEN_SESSION_ID;
import static lombok.AccessLevel.PRIVATE;
import static org.jooq.impl.DSL.inline;
import static org.jooq.impl.DSL.trueCondition;

/**
 * Creates the session and token information for an OAuth2 Resource Server.
 * Also works regarding the "generic" oauth2 Token Store.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class OAuth2ExtendedSessionFinder {

    private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2ExtendedSessionFinder.class);

    private final DSLContext db;
    private final OAuth2SessionMaterializer materializer;
    private final OAuth2SessionFinder sessionFinder;
    /**
     * Every token query is restricted to this authorization server, so sessions of other servers
     * are never returned.
     */
    private final AuthorizationServerId authorizationServerId;
    private final TimeProvider timeProvider;

    /**
     * Static constructor.
     *
     * @param db db access
     * @param authorizationServerId the authorization server id
     * @param usePersistedClaims if persisted claims should be used
     * @param timeProvider time provider
     * @return the OAuth2 Extended Session finder.
     */
    public static OAuth2ExtendedSessionFinder oAuth2ExtendedSessionFinder(
            DSLContext db,
            AuthorizationServerId authorizationServerId,
            boolean usePersistedClaims,
            TimeProvider timeProvider) {
        // The session finder shares the same DSLContext. Whether persisted claims are used is
        // decided there, not in this class.
        return new OAuth2ExtendedSessionFinder(
                db,
                OAuth2SessionMaterializer.oAuth2SessionMaterializer(),
                oAuth2SessionFinder(db, usePersistedClaims),
                authorizationServerId,
                timeProvider
        );
    }

    /**
     * Find the extended session.
     * @param oauth2SessionId the OAuth2 Session Id.
     * @return session if found
     */
    public OAuth2ExtendedSessionResult findOAuth2ExtendedSessionById(OAuth2SessionId oauth2SessionId) {
        // Find the session
        Optional<OAuth2Session> session = sessionFinder.findOAuth2SessionById(oauth2SessionId, authorizationServerId);
        // A missing session row means "not found". A session row with no matching valid token is
        // reported as expired instead.
        if (session.isEmpty()) {
            return OAuth2ExtendedSessionResult.notFoundResult();
        }

        // Find the token
        return findValidTokenAndCreateOAuth2Session(oauth2SessionId, session.get().getClaims(),
                        session.get().getCustomAttributes())
                        .map(OAuth2ExtendedSessionResult::validResult)
                        .orElseGet(OAuth2ExtendedSessionResult::expiredResult);
    }

    /**
     * Find a sessions that is still existing in the token table for the given user.
     * @param userId the user id.
     * @return full set of objects
     */
    public Collection<OAuth2ExtendedSession> findOAuth2ExtendedSessionsByUser(UserId userId) {
        // Select token_table
        Result<? extends Record> tokenRecords = findAllValidOAuth2TokensOfUser(userId, null);

        // Find all session Ids and the custom attributes
        return findOAuth2ExtendedSessions(tokenRecords);
    }

    /**
     * Find a sessions that is still existing in the token table for the given user and client.
     * @param userId the user id.
     * @param clientId the client id.
     * @return set of objects
     */
    public Collection<OAuth2ExtendedSession> findOAuth2ExtendedSessionsByUserAndClient(UserId userId,
                OAuth2ClientId clientId) {
        // Select token_table
        Result<? extends Record> tokenRecords = findAllValidOAuth2TokensOfUser(userId, clientId);

        // Find all session Ids and the custom attributes
        return findOAuth2ExtendedSessions(tokenRecords);
    }

    /**
     * Collapses token rows to one session per session id. When several valid tokens share a
     * session, the merge keeps the first row in stream order, so the client, scopes and timestamp
     * come from that token. Every token's session id is expected to have an entry in the session
     * map, because the lookup result is dereferenced directly.
     */
    private Collection<OAuth2ExtendedSession> findOAuth2ExtendedSessions(Result<? extends Record> tokenRecords) {
        // Find all session Ids and the custom attributes
        List<String> sessionIds = tokenRecords.stream()
                .map(r -> r.get(TOKEN_SESSION_ID))
                .distinct()
                .collect(Collectors.toList());
        // Loads all referenced sessions in one IN query instead of one query per token.
        Map<OAuth2SessionId, OAuth2Session> attributesBySessionId = getSessionsWithAttributes(sessionIds);

        // Create the objects
        Map<OAuth2SessionId, OAuth2ExtendedSession> oAuth2Sessions = tokenRecords.stream()
                .map(tokenRecord -> mapToOAuth2Session(tokenRecord,
                        attributesBySessionId.get(OAuth2SessionId.oAuth2SessionId(tokenRecord.get(TOKEN_SESSION_ID))).getClaims(),
                        attributesBySessionId.get(OAuth2SessionId.oAuth2SessionId(tokenRecord.get(TOKEN_SESSION_ID))).getCustomAttributes()))
                .collect(Collectors.toMap(OAuth2ExtendedSession::id, session -> session,
                        (x, y) -> x));
        return oAuth2Sessions.values();
    }

    /**
     * Find the token, if it is still valid, and if so, wrap-up a session object.
     *
     * @param sessionId the session id.
     * @param claims the claims, already extracted from db.
     * @param attributes the custom attributes.
     * @return combined results
     */
    private Optional<OAuth2ExtendedSession> findValidTokenAndCreateOAuth2Session(OAuth2SessionId sessionId,
            OAuth2SessionClaims claims, Set<OAuth2CustomSessionAttribute> attributes) {
        // Only one token is read per session. Several valid tokens for the same session are
        // possible, and without an ORDER BY the database decides which one is returned.
        return db.select(TOKEN_SESSION_ID, TOKEN_CLIENT_ID, TOKEN_SCOPES, TOKEN_AUTH_TIMESTAMP,
                        TOKEN_AUTHORIZATION_SERVER_ID)
                .from(TOKEN)
                .where(TOKEN_SESSION_ID.eq(sessionId.getId()))
                .and(TOKEN.TYPE.eq(inline(OAUTH2.getId())))
                .and(TOKEN.ACTIVE.eq((byte) 1))
                .and(TOKEN.VALIDITY_RANGE_UPPER.isNull().or(
                        TOKEN.VALIDITY_RANGE_UPPER.greaterOrEqual(DbInstantConverter.toNanoSecondsSinceEpoch(
                                timeProvider.getCurrentInstant())))
                )
                .and(TOKEN_AUTHORIZATION_SERVER_ID.eq(authorizationServerId.id()))
                .limit(1)
                .fetchOptional()
                .map(r -> mapToOAuth2Session(r, claims, attributes));
    }

    /**
     * Find tokens of the user that are still valid.
     *
     * @param userId the user id.
     * @param clientId the client id. null to select all clients.
     * @return Matching records.
     */
    private Result<? extends Record> findAllValidOAuth2TokensOfUser(UserId userId, OAuth2ClientId clientId) {
        // Same validity filter as the single-session lookup: the token must be an active OAuth2
        // token for this authorization server, with no upper validity bound or one not yet passed.
        // Ordering by session id keeps the rows of one session together in a deterministic order
        // before the first-wins merge.
        return db.select(TOKEN_SESSION_ID, TOKEN_CLIENT_ID, TOKEN_SCOPES, TOKEN_AUTH_TIMESTAMP,
                        TOKEN_AUTHORIZATION_SERVER_ID)
                .from(TOKEN_ASSIGNMENT)
                .join(TOKEN)
                .on(TOKEN.TOKEN_ID.eq(TOKEN_ASSIGNMENT.TA_TOKEN_ID))
                .where(TOKEN_ASSIGNMENT.TA_USER.eq(userId.getValue()))
                .and(TOKEN.TYPE.eq(inline(OAUTH2.getId())))
                .and(TOKEN.ACTIVE.eq((byte) 1))
                .and(TOKEN.VALIDITY_RANGE_UPPER.isNull().or(
                        TOKEN.VALIDITY_RANGE_UPPER.greaterOrEqual(DbInstantConverter.toNanoSecondsSinceEpoch(
                                timeProvider.getCurrentInstant())))
                )
                .and(TOKEN_AUTHORIZATION_SERVER_ID.eq(authorizationServerId.id()))
                .and(clientIdCondition(clientId))
                .orderBy(TOKEN_SESSION_ID)
                .fetch();
    }

    /**
     * A null client id disables client filtering, so all clients of the user match.
     */
    private static Condition clientIdCondition(OAuth2ClientId clientId) {
        return Optional.ofNullable(clientId)
            .map(OAuth2ClientId::id)
            .map(TOKEN_CLIENT_ID::eq)
            .orElse(trueCondition());
    }

    /**
     * The session ids are already distinct. toMap without a merge function would throw
     * IllegalStateException if the materializer returned two sessions with the same id.
     */
    private Map<OAuth2SessionId, OAuth2Session> getSessionsWithAttributes(List<String> sessionIds) {
        Result<Record> records = sessionFinder.fetchOAuth2SessionsWhere(OAUTH2_SESSION.ID.in(sessionIds));
        return materializer.materializeOAuth2Sessions(records).stream()
                .collect(Collectors.toMap(OAuth2Session::getId,
                                session -> session));
    }

    private OAuth2ExtendedSession mapToOAuth2Session(Record r, OAuth2SessionClaims claims,
                                                     Set<OAuth2CustomSessionAttribute> attributes) {
        return OAuth2ExtendedSession.builder()
                .id(oAuth2SessionId(r.get(TOKEN_SESSION_ID)))
                .clientId(oAuth2ClientId(r.get(TOKEN_CLIENT_ID)))
                .scopes(tokenScopes(r.get(TOKEN_SCOPES)))
                .authorizationServerId(authorizationServerId(r.get(TOKEN_AUTHORIZATION_SERVER_ID)))
                .authenticationTimestamp(Instant.ofEpochMilli(Long.parseLong(r.get(TOKEN_AUTH_TIMESTAMP))))
                .customAttributes(attributes)
                .claims(claims)
                .build();
    }

    /**
     * A null or blank string, or one that fails to parse, yields an empty scope set rather than an
     * error. Repeated scope values collapse into one entry.
     */
    private Set<OAuth2Scope> tokenScopes(String scopesString) {
        if (StringUtils.isNotBlank(scopesString)) {
            try {
                return Stream.of(KeyMultiValue.parseFromString(scopesString, StandardCharsets.UTF_8.name()).getValues())
                    .map(OAuth2Scope::of)
                    .collect(Collectors.toSet());
            } catch (ParseException e) {
                LOG.warn(LogTypes.RESOURCE_NOT_FOUND, "Could not parse scope from generic token. Proceeded with empty scope.");
            }
        }
        return Set.of();
    }

    /**
     * Lets callers tell a missing session apart from one that exists but has no valid token. Only
     * VALID carries a session.
     */
    @AllArgsConstructor(access = PRIVATE)
    public static class OAuth2ExtendedSessionResult {

        /**
         * Existing valid session. Present if VALID, absent if SESSION_NOT_FOUND or SESSION_EXPIRED.
         */
        private final Optional<OAuth2ExtendedSession> session;

        /**
         * The result state.
         */
        private final ResultState resultState;

        /**
         * Return an OAuth2 Extended Session. To be called when previously check that the current state is valid.
         *
         * @return the OAuth2 Session; throws exception otherwise.
         */
        public OAuth2ExtendedSession getValidSession() {
            // Fails for SESSION_NOT_FOUND and SESSION_EXPIRED, and the message includes the state.
            // Check isValid() first.
            return checkPresent(session, "Session not present; state is " + resultState);
        }

        /**
         * Indicates if the session was found, but is expired.
         *
         * @return true if expired.
         */
        public boolean isSessionExpired() {
            // False for SESSION_NOT_FOUND, so !isValid() does not by itself imply expiry.
            return resultState == SESSION_EXPIRED;
        }

        /**
         * Indicates if the session is valid.
         *
         * @return true if valid
         */
        public boolean isValid() {
            return resultState == VALID;
        }


        static OAuth2ExtendedSessionResult validResult(OAuth2ExtendedSession session) {
            return new OAuth2ExtendedSessionResult(Optional.of(session), VALID);
        }

        static OAuth2ExtendedSessionResult notFoundResult() {
            return new OAuth2ExtendedSessionResult(Optional.empty(), SESSION_NOT_FOUND);
        }

        static OAuth2ExtendedSessionResult expiredResult() {
            return new OAuth2ExtendedSessionResult(Optional.empty(), SESSION_EXPIRED);
        }


        enum ResultState {
            VALID, SESSION_NOT_FOUND, SESSION_EXPIRED
        }
    }
}
