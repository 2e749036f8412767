/*
 * Deletes all OAuth 2.0 sessions of a user through jOOQ, for each call in a new transaction on a
 * DSLContext resolved from the current settings. It builds its updater the same way as the
 * extended session repository: it chooses the Oracle sequence by database type and reads the
 * persisted-claims flag from settings. ViolationException reaches the caller unchanged, while
 * other failures become FailureException.
 */
package com.taldezo.iam.oauth2.infrastructure.repository;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.database.infrastructure.DatabaseType;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2GlobalSessionsRepository;
import com.taldezo.iam.oauth2.domain.model.session.OperationStatistics;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

import org.jooq.DSLContext;
import org.jooq.Sequence;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;

import static com.taldezo.iam.base.misc.exception.Exceptions.wrapException;
import static com.taldezo.iam.core.infrastructure.db.JooqProvider.jooqProvider;
import static com.taldezo.iam.database.infrastructure.JooqTransaction.jooqTransaction;

public final class OAuth2GlobalSessionsRepositoryImpl implements OAuth2GlobalSessionsRepository {

    /**
     * Read through the provider on every use, so the database config and the persisted-claims flag
     * are current for each call.
     */
    private final Provider<OAuth2SessionRepositorySettings> settings;


    @Inject
    public OAuth2GlobalSessionsRepositoryImpl(Provider<OAuth2SessionRepositorySettings> settings) {
        this.settings = settings;
    }


    @Override
    public OperationStatistics deleteAllSessionsByUser(UserId userId) {
        // Unlike the extended repository, no authorization server ID is passed, so this deletion
        // is keyed by user only.
        return wrapException(() -> jooqTransaction(db()).executeAndReturn(db -> getSessionUpdater(db).deleteOAuth2Sessions(userId)),
                              e -> wrapOrForwardException(String.format("Error deleting OAuth 2.0 sessions for user %s", LogUtil.logSafeQuote(userId.getValue())), e));
    }


    private OAuth2SessionUpdater getSessionUpdater(DSLContext db) {
        return OAuth2SessionUpdater.oAuth2SessionUpdater(db, getSequence(), settings.get().usePersistedClaims());
    }


    /**
     * Passes ViolationException through and wraps every other exception with the message naming
     * the user.
     */
    private static RuntimeException wrapOrForwardException(String message, Exception originalException) {
        if (originalException instanceof ViolationException violationException) {
            return violationException;
        }

        return new FailureException(message, originalException);
    }


    private DSLContext db() {
        JooqConfig jooqConfig = settings.get().jooqConfig();
        return jooqProvider(jooqConfig).db();
    }


    private Optional<Sequence<Long>> getSequence() {
        // Oracle needs the named sequence oauth2_session_seq; other databases get empty and the
        // updater handles IDs without it.
        if (isOracleDatabase(settings.get().jooqConfig())) {
            return Optional.of(DSL.sequence(DSL.name("oauth2_session_seq"), SQLDataType.BIGINT));
        }
        return Optional.empty();
    }


    private static boolean isOracleDatabase(JooqConfig jooqConfig) {
        return jooqConfig.dbType().equals(DatabaseType.ORACLE);
    }
}
