/*
 * Stores, finds, updates and deletes OAuth 2.0 sessions for one authorization server through jOOQ.
 * Each public method opens its own transaction on a freshly resolved DSLContext and builds a
 * session finder or updater inside it. Settings are read through the provider on every use, so the
 * database config and the persisted-claims flag come from the current settings at call time.
 * Lookups by ID also delete a session that the finder reports as expired, so a read can remove
 * rows. Failures are turned into FailureException with the quoted ID or user in the message; the
 * delete methods pass a ViolationException through unchanged.
 */
package com.taldezo.iam.oauth2.infrastructure.repository;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.time.RealTimeProvider;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.database.infrastructure.DatabaseType;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2ExtendedSession;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2ExtendedSessionRepository;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2Session;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2SessionClaims;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2SessionId;
import com.taldezo.iam.oauth2.domain.model.session.OperationStatistics;
import com.google.common.annotations.VisibleForTesting;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collection;
import java.util.Optional;

import org.jooq.DSLContext;
import org.jooq.Sequence;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;

import static com.taldezo.iam.base.misc.exception.Exceptions.wrapException;
import static com.taldezo.iam.core.infrastructure.db.JooqProvider.jooqProvider;
import static com.taldezo.iam.database.infrastructure.JooqTransaction.jooqTransaction;

/**
 * Repository for OAuth 2.0 extended sessions.
 */
public final class OAuth2ExtendedSessionRepositoryImpl implements OAuth2ExtendedSessionRepository {

    private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2ExtendedSessionRepositoryImpl.class);

    /**
     * Resolved on every use rather than once, so each operation reads the current jOOQ config and
     * usePersistedClaims flag.
     */
    private final Provider<OAuth2SessionRepositorySettings> settings;
    /**
     * Scopes the repository: insert rejects sessions of any other authorization server, and the
     * finder and the delete calls receive this ID.
     */
    private final Provider<AuthorizationServerId> authorizationServerId;
    /**
     * Handed to the extended-session finder, which uses it when deciding whether a session is
     * still valid or has expired.
     */
    private final TimeProvider timeProvider;


    @Inject
    public OAuth2ExtendedSessionRepositoryImpl(Provider<OAuth2SessionRepositorySettings> settings, Provider<AuthorizationServerId> authorizationServerId) {
        // Production wiring uses the real clock; only the package-private constructor below
        // accepts another TimeProvider.
        this(settings, authorizationServerId, new RealTimeProvider());
    }


    /**
     * Lets tests inject a controllable clock so session validity and expiry can be driven
     * deterministically.
     */
    @VisibleForTesting
    OAuth2ExtendedSessionRepositoryImpl(Provider<OAuth2SessionRepositorySettings> settings, Provider<AuthorizationServerId> authorizationServerId, TimeProvider timeProvider) {
        this.settings = settings;
        this.authorizationServerId = authorizationServerId;
        this.timeProvider = timeProvider;
    }


    private static boolean isOracleDatabase(JooqConfig jooqConfig) {
        return jooqConfig.dbType().equals(DatabaseType.ORACLE);
    }


    @Override
    public Optional<OAuth2ExtendedSession> findById(OAuth2SessionId oauth2SessionId) {
        // Runs findValidOAuth2ExtendedSession inside a transaction, so an expired session it finds
        // is deleted in that same transaction before empty is returned.
        return wrapException(() -> jooqTransaction(db()).executeAndReturn(db -> findValidOAuth2ExtendedSession(oauth2SessionId, db)),
                              e -> new FailureException(String.format("Error finding OAuth 2.0 session with ID %s",
                                                                      LogUtil.logSafeQuote(oauth2SessionId.asString())), e));
    }


    @Override
    public Optional<OAuth2SessionClaims> getAccessAndIdTokenClaims(OAuth2SessionId oauth2SessionId) {
        // Uses the plain session finder instead of the extended one and maps the session to its
        // claims, so no expiry cleanup happens on this path.
        return wrapException(() -> jooqTransaction(db()).executeAndReturn(db -> findSessionClaims(oauth2SessionId, db)),
                              e -> new FailureException(String.format("Error finding OAuth 2.0 session with ID %s",
                                                                      LogUtil.logSafeQuote(oauth2SessionId.asString())), e));
    }


    @Override
    public Collection<OAuth2ExtendedSession> findByUser(UserId userId) {
        // The finder is built with this repository's authorization server ID, so results come from
        // that finder's scoping; any failure becomes FailureException.
        return wrapException(() -> jooqTransaction(db()).executeAndReturn(db ->
                                                                                  getExtendedSessionFinder(db).findOAuth2ExtendedSessionsByUser(userId)),
                              e -> new FailureException(String.format("Error finding OAuth 2.0 sessions for user %s",
                                                                      LogUtil.logSafeQuote(userId)), e));
    }


    @Override
    public Collection<OAuth2ExtendedSession> findByUserAndClient(UserId userId, OAuth2ClientId clientId) {
        return wrapException(() -> jooqTransaction(db()).executeAndReturn(
                                  db -> getExtendedSessionFinder(db).findOAuth2ExtendedSessionsByUserAndClient(userId, clientId)),
                              e -> new FailureException(String.format("Error finding OAuth 2.0 sessions for user %s and client %s",
                                                                      LogUtil.logSafeQuote(userId), LogUtil.logSafeQuote(clientId)), e));
    }


    @Override
    public OAuth2ExtendedSession insert(OAuth2ExtendedSession oauth2Session) {
        // Checked before any database access, so a session belonging to another authorization
        // server never reaches the updater and the caller gets a ViolationException rather than a
        // FailureException.
        if (!oauth2Session.authorizationServerId().equals(authorizationServerId.get())) {
            throw new ViolationException(
                    "Cannot insert a session of authorization server %s using a session repository of different authorization server %s"
                            .formatted(
                                    oauth2Session.authorizationServerId().id(),
                                    authorizationServerId.get().id()));
        }

        // The insert runs in its own transaction; the result is the same object that was passed
        // in.
        return wrapException(() -> jooqTransaction(db()).executeAndReturn(db -> insert(oauth2Session, db)),
                              e -> new FailureException(String.format("Error inserting OAuth 2.0 session with ID %s",
                                                                      LogUtil.logSafeQuote(oauth2Session.id().asString())), e));
    }


    @Override
    public boolean delete(OAuth2SessionId oauth2SessionId) {
        return wrapException(() -> jooqTransaction(db()).executeAndReturn(db -> {
                                   // Deletion is limited to this repository's authorization server
                                   // ID.
                                   var deletionStats = getSessionUpdater(db).deleteOAuth2Session(oauth2SessionId, authorizationServerId.get());
                                   // True only when exactly one session was counted as deleted;
                                   // zero (unknown ID or other server) gives false.
                                   return deletionStats.getSessionCount() == 1;
                               }),
                              e -> wrapOrForwardException(String.format("Error deleting OAuth 2.0 session ID %s", LogUtil.logSafeQuote(oauth2SessionId)), e));
    }


    @Override
    public OperationStatistics delete(Collection<OAuth2SessionId> oauth2SessionIds) {
        // An empty ID collection returns zero statistics without opening a transaction or touching
        // the database.
        if (oauth2SessionIds.isEmpty()) {
            return OperationStatistics.zero();
        }

        return wrapException(() -> jooqTransaction(db()).executeAndReturn(db ->
                                                                                  getSessionUpdater(db).deleteOAuth2Sessions(oauth2SessionIds, authorizationServerId.get())),
                              e -> wrapOrForwardException(String.format("Error deleting OAuth 2.0 session IDs %s", LogUtil.logSafeQuote(oauth2SessionIds)), e));
    }


    @Override
    public OperationStatistics deleteAllSessionsByUser(UserId userId) {
        // Deletes every session of the user within this authorization server only; the statistics
        // come straight from the updater.
        return wrapException(() -> jooqTransaction(db()).executeAndReturn(db ->
                                                                                  getSessionUpdater(db).deleteOAuth2Sessions(userId, authorizationServerId.get())),
                              e -> wrapOrForwardException(String.format("Error deleting OAuth 2.0 sessions for user %s", LogUtil.logSafeQuote(userId.getValue())), e));
    }


    @Override
    public OAuth2ExtendedSession updateCustomAttributes(OAuth2ExtendedSession oauth2Session) {
        return wrapException(() -> jooqTransaction(db()).executeAndReturn(db -> {
                                                                              // Reading through findValidOAuth2ExtendedSession
                                                                              // means an expired session is cleaned up here and
                                                                              // then reported as "Session to update not found".
                                                                              var existingSession = findValidOAuth2ExtendedSession(oauth2Session.id(), db)
                                                                                      .orElseThrow(() -> new ViolationException("Session to update not found"));

                                                                              // The updater receives both the incoming session and
                                                                              // the stored one, so it can work from the current
                                                                              // persisted state.
                                                                              getSessionUpdater(db).updateCustomAttributesOnOAuth2Session(oauth2Session, existingSession);

                                                                              LOG.debug("Updated custom session attributes");

                                                                              // Re-reads inside the same transaction so the caller
                                                                              // gets the stored state after the update, not the
                                                                              // object it passed in.
                                                                              return findValidOAuth2ExtendedSession(oauth2Session.id(), db)
                                                                                      .orElseThrow(() -> new ViolationException("Session not found after updating"));
                                                                          }
                              ), e -> new FailureException(String.format("Error updating OAuth 2.0 session with ID %s: %s",
                                                                         LogUtil.logSafeQuote(oauth2Session.id().asString()),
                                                                         e.getMessage()), e));
    }


    /**
     * Keeps ViolationException as the caller-visible type and wraps everything else into
     * FailureException with the given message.
     */
    private static RuntimeException wrapOrForwardException(String message, Exception originalException) {
        if (originalException instanceof ViolationException violationException) {
            return violationException;
        }

        return new FailureException(message, originalException);
    }


    private OAuth2ExtendedSession insert(OAuth2ExtendedSession oauth2Session, DSLContext db) {

        var sessionUpdater = getSessionUpdater(db);
        // usePersistedClaims is passed both here and to the updater factory.
        sessionUpdater.insertOAuth2Session(oauth2Session, settings.get().usePersistedClaims());

        return oauth2Session;
    }


    private OAuth2SessionUpdater getSessionUpdater(DSLContext db) {
        // A new updater is built per call from the current DSLContext, sequence choice and claims
        // flag.
        return OAuth2SessionUpdater.oAuth2SessionUpdater(db, getSequence(), settings.get().usePersistedClaims());
    }


    private OAuth2ExtendedSessionFinder getExtendedSessionFinder(DSLContext db) {
        // Binds the authorization server, the claims flag and the clock into each finder it
        // creates.
        return OAuth2ExtendedSessionFinder.oAuth2ExtendedSessionFinder(db, authorizationServerId.get(), settings.get().usePersistedClaims(), timeProvider);
    }


    /**
     * Gives three outcomes: a valid session, a reported-expired session that is deleted and
     * reported as empty, or any other invalid result reported as empty with no change.
     */
    private Optional<OAuth2ExtendedSession> findValidOAuth2ExtendedSession(OAuth2SessionId oauth2SessionId, DSLContext db) {
        var res = getExtendedSessionFinder(db).findOAuth2ExtendedSessionById(oauth2SessionId);
        if (res.isValid()) {
            return Optional.of(res.getValidSession());
        }

        if (res.isSessionExpired()) {
            LOG.debug("Cleaning up expired session without active tokens");
            // This cleanup builds an updater directly and deletes by session ID alone, without
            // passing the authorization server ID the public delete methods use.
            OAuth2SessionUpdater.oAuth2SessionUpdater(db, getSequence(), settings.get().usePersistedClaims()).deleteOAuth2Sessions(oauth2SessionId);
        }
        return Optional.empty();
    }


    private Optional<OAuth2SessionClaims> findSessionClaims(OAuth2SessionId oauth2SessionId, DSLContext db) {
        return OAuth2SessionFinder.oAuth2SessionFinder(db, settings.get().usePersistedClaims())
                .findOAuth2SessionById(oauth2SessionId, authorizationServerId.get())
                .map(OAuth2Session::getClaims);
    }


    private Optional<Sequence<Long>> getSequence() {
        // Only Oracle gets the named sequence oauth2_session_seq; every other database type yields
        // empty and leaves ID generation to the updater.
        if (isOracleDatabase(settings.get().jooqConfig())) {
            return Optional.of(DSL.sequence(DSL.name("oauth2_session_seq"), SQLDataType.BIGINT));
        }
        return Optional.empty();
    }


    private DSLContext db() {
        // Resolved on each call, so each transaction uses the jOOQ config that is current at that
        // moment.
        JooqConfig jooqConfig = settings.get().jooqConfig();
        return jooqProvider(jooqConfig).db();
    }
}
