/*
 * Renames or deletes a user's Remember-Me token rows through jOOQ, limited to the tenant of the
 * given configuration. Each public method runs its statement in a transaction on a context
 * obtained from db(), and wrapException turns any failure raised inside into a FailureException.
 * The private helpers build the shared user-id and tenant conditions and interpret the
 * affected-row count.
 */
package com.taldezo.iam.common.infrastructure.rememberme;

import static com.taldezo.iam.base.misc.exception.Exceptions.wrapException;
import static com.taldezo.iam.base.misc.log.LogUtil.logSafeQuote;
import static com.taldezo.iam.core.infrastructure.db.JooqProvider.jooqProvider;
import static com.taldezo.iam.database.infrastructure.JooqTransaction.jooqTransaction;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.RememberMeTokenTable.REMEMBER_ME_TOKEN;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.domain.service.rememberme.RememberMeCommonRepository;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

import lombok.NonNull;

import org.jooq.Condition;
import org.jooq.DSLContext;

public class RememberMeCommonRepositoryImpl implements RememberMeCommonRepository {

    @NonNull
    private final Supplier<DSLContext> jooqDslProvider;

    private final TenantId tenantId;

    public RememberMeCommonRepositoryImpl(@NonNull JooqConfig jooqConfig) {
        // Only the supplier is stored, so each call to db() asks jooqProvider for the context
        // again instead of keeping one DSLContext for the object's lifetime.
        this.jooqDslProvider = () -> jooqProvider(jooqConfig).db();
        // Captured once so that every statement is limited to this tenant; rows of other tenants
        // with the same user id are never touched.
        this.tenantId = jooqConfig.tenantId();
    }

    @Override
    public boolean update(UserId oldUserId, UserId newUserId) {
        // Returns true when at least one token row was moved to the new user id and false when the
        // old id had none in this tenant; the transaction's context is handed on to updateUserId.
        return wrapException(
                (Callable<Boolean>) () -> jooqTransaction(db())
                        .executeAndReturn(db -> updateUserId(oldUserId, newUserId, db)),
                e -> new FailureException(
                        "Error while renaming user on all Remember-Me token from %s to %s"
                                .formatted(oldUserId, newUserId),
                        e));
    }

    private boolean updateUserId(UserId oldUserId, UserId newUserId, DSLContext db) {
        // The user-id and tenant conditions are joined with and, so a row changes only if both
        // match.
        int updatedRecords = db.update(REMEMBER_ME_TOKEN)
                .set(REMEMBER_ME_TOKEN.IAM_USER_ID, newUserId.getValue())
                .where(userIdMatches(oldUserId))
                .and(tenantMatches())
                .execute();

        // Zero rows is a normal outcome rather than an error; for example, 3 updated rows yields
        // true, while 0 yields false.
        if (updatedRecords == 0) {
            return false;
        }

        if (updatedRecords > 0) {
            return true;
        }

        // Reached only if execute reports a negative count.
        throw new FailureException(
                "Unexpected number of affected records while renaming user for all Remember-Me tokens from %s to %s"
                        .formatted(logSafeQuote(oldUserId), logSafeQuote(newUserId)));
    }

    @Override
    public int deleteBy(UserId userId) {
        // Returns how many token rows were removed, which is 0 when the user had none in this
        // tenant.
        return wrapException(
                (Callable<Integer>) () -> jooqTransaction(db()).executeAndReturn(db -> deleteByUserId(userId, db)),
                e -> new FailureException(
                        "Error while deleting Remember-Me tokens for user %s".formatted(logSafeQuote(userId)), e));
    }

    private int deleteByUserId(UserId userId, DSLContext db) {
        int deletedRecords =
                db.deleteFrom(REMEMBER_ME_TOKEN).where(userIdMatches(userId)).and(tenantMatches()).execute();

        // Zero is accepted as a normal result; only a negative count falls through to the
        // exception.
        if (deletedRecords >= 0) {
            return deletedRecords;
        }

        throw new FailureException(
                "Unexpected number of affected records while deleting Remember-Me tokens for user %s"
                        .formatted(logSafeQuote(userId)));
    }

    private Condition userIdMatches(UserId userId) {
        return REMEMBER_ME_TOKEN.IAM_USER_ID.eq(userId.getValue());
    }

    private Condition tenantMatches() {
        return REMEMBER_ME_TOKEN.TENANT_ID.eq(tenantId.tenantId());
    }

    private DSLContext db() {
        return jooqDslProvider.get();
    }
}
