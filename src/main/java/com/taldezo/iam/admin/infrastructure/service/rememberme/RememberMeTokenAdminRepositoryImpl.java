/*
 * Administrative access to stored remember-me tokens: deleting every token of a user and checking
 * whether a user has any. Both queries filter on the user id and on the tenant taken from the
 * injected JooqConfig, so rows of other tenants are never touched. A DSLContext is obtained from
 * JooqProvider each time db() is called instead of being held.
 */
package com.taldezo.iam.admin.infrastructure.service.rememberme;

import com.taldezo.iam.admin.domain.model.rememberme.RememberMeTokenAdminRepository;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.exception.Exceptions;
import com.taldezo.iam.core.infrastructure.db.JooqProvider;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.JooqTransaction;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.RememberMeTokenTable;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.records.RememberMeTokenRecord;

import jakarta.inject.Inject;

import java.util.function.Supplier;

import lombok.NonNull;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.DeleteConditionStep;
import org.jooq.SelectConditionStep;

public final class RememberMeTokenAdminRepositoryImpl implements RememberMeTokenAdminRepository {

    @NonNull
    private final Supplier<DSLContext> jooqDslProvider;
    @NonNull
    private final TenantId tenantId;

    @Inject
    public RememberMeTokenAdminRepositoryImpl(@NonNull JooqConfig jooqConfig) {
        // Captures jooqConfig so a DSLContext is resolved per query instead of at construction.
        this.jooqDslProvider = () -> JooqProvider.jooqProvider(jooqConfig).db();
        this.tenantId = jooqConfig.tenantId();
    }

    @Override
    public int deleteAllRememberMeTokensOf(UserId iamUserId) {
        // The delete runs inside a transaction and returns the number of deleted rows; any failure
        // becomes a FailureException naming the user.
        return Exceptions.wrapException(
                () -> JooqTransaction.jooqTransaction(db())
                        .executeAndReturn(db -> deleteAllRememberMeTokensOf(db, iamUserId).execute()),
                e -> new FailureException(String.format("Error while deleting Remember-Me tokens belonging to '%s'", iamUserId)));
    }

    private DeleteConditionStep<RememberMeTokenRecord> deleteAllRememberMeTokensOf(DSLContext db, UserId iamUserId) {
        return db.deleteFrom(RememberMeTokenTable.REMEMBER_ME_TOKEN).where(RememberMeTokenTable.REMEMBER_ME_TOKEN.IAM_USER_ID.eq(iamUserId.getValue())).and(tenantMatches());
    }

    private Condition tenantMatches() {
        // Added to every query so that admin operations for one tenant cannot affect another
        // tenant's rows.
        return RememberMeTokenTable.REMEMBER_ME_TOKEN.TENANT_ID.eq(tenantId.tenantId());
    }

    @Override
    public boolean hasAnyRememberMeToken(UserId iamUserId) {
        return Exceptions.wrapException(() -> {
                    // fetchCount counts the matching rows, so the result is true for one or more
                    // tokens and false for zero.
                    int foundRecords = this.db().fetchCount(selectRememberMeTokensBelongingTo(db(), iamUserId));
                    return foundRecords > 0;
                },
                e -> new FailureException(String.format("Error while counting Remember-Me tokens belonging to '%s'", iamUserId), e));
    }

    private SelectConditionStep<RememberMeTokenRecord> selectRememberMeTokensBelongingTo(DSLContext db, UserId iamUserId) {
        return db.selectFrom(RememberMeTokenTable.REMEMBER_ME_TOKEN).where(RememberMeTokenTable.REMEMBER_ME_TOKEN.IAM_USER_ID.eq(iamUserId.getValue())).and(tenantMatches());
    }

    private DSLContext db() {
        return this.jooqDslProvider.get();
    }
}
