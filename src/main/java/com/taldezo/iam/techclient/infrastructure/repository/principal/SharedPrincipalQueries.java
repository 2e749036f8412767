/*
 * Static jOOQ helpers for writing and reading the PRINCIPAL table, plus tenant conditions for the
 * API key and subscription tables. insertPrincipal builds its insert through startPrincipalInsert,
 * which picks a sequence-based or a database-assigned primary key and then sets the shared
 * columns, and returns the new PK. updatePrincipal sets the same editable columns but leaves PK,
 * ID, CREATION_DATE and TENANT_ID unchanged. recordToLockInfo turns the lock columns those writes
 * set back into an optional LockInfo. Every delete and update here is scoped by both principal ID
 * and tenant.
 */
package com.taldezo.iam.techclient.infrastructure.repository.principal;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.identity.Identity;
import com.taldezo.iam.base.infrastructure.db.DbTimestamps;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.locking.LockInfo;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.ApiKeyTable;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.PrincipalTable;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.SubscriptionTable;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.records.PrincipalRecord;
import com.taldezo.iam.techclient.api.domain.model.TechnicalClient;

import java.time.LocalDateTime;
import java.util.Optional;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.InsertSetMoreStep;
import org.jooq.Sequence;

import static com.taldezo.iam.database.infrastructure.generated.schema.tables.PrincipalTable.PRINCIPAL;

/**
 * For JOOQ queries that internally operate on both the {@code Principal} table and dependent tables (ApiKey, Subscription).
 */
public final class SharedPrincipalQueries {

    /**
     * Created once when the class loads and shared by every thrower, so their stack traces show
     * class initialisation, not the failing call.
     */
    public static final FailureException CLIENT_NOT_FOUND_EXCEPTION =
            new FailureException("client not found");
    public static final FailureException CLIENT_READBACK_EXCEPTION =
            new FailureException("could not read-back client");

    /**
     * The new PK is read back through RETURNING; if no row comes back, FailureException is thrown
     * with the client ID quoted through LogUtil.
     */
    public static Integer insertPrincipal(Optional<Sequence<Integer>> principalSequence, TenantId tenantId,
            DSLContext db, TechnicalClient client) {
        return startPrincipalInsert(principalSequence, tenantId, db, client)
                .returningResult(PRINCIPAL.PK)
                .fetchOptional()
                .map(record -> record.get(PRINCIPAL.PK))
                .orElseThrow(() -> new FailureException(String.format(
                        "Error fetching PK from inserted principal with ID %s",
                        LogUtil.logSafeQuote(client.getId().asString()))));
    }

    /**
     * The row count is not returned, so deleting an ID that is absent or belongs to another tenant
     * fails silently.
     */
    public static void deletePrincipal(DSLContext db, TenantId tenantId, String principalId) {
        db.deleteFrom(PrincipalTable.PRINCIPAL)
                .where(PrincipalTable.PRINCIPAL.ID.eq(principalId))
                .and(principalTenantMatches(tenantId))
                .execute();
    }

    public static Condition matchingTechClientId(Identity<TechnicalClient> techClientId) {
        return PRINCIPAL.ID.eq(techClientId.asString());
    }

    /**
     * Added to principal writes so that a row with the same ID under another tenant is never
     * touched.
     */
    public static Condition principalTenantMatches(TenantId tenantId) {
        return PRINCIPAL.TENANT_ID.eq(tenantId.tenantId());
    }

    public static Condition apiKeyTenantMatches(TenantId tenantId) {
        return ApiKeyTable.API_KEY.TENANT_ID.eq(tenantId.tenantId());
    }

    public static Condition subscriptionTenantMatches(TenantId tenantId) {
        return SubscriptionTable.SUBSCRIPTION.TENANT_ID.eq(tenantId.tenantId());
    }

    private static InsertSetMoreStep<PrincipalRecord> startPrincipalInsert(Optional<Sequence<Integer>> principalSequence,
            TenantId tenantId, DSLContext db, TechnicalClient client) {

        // The orElse argument is built even when a sequence is present; it is only a jOOQ builder,
        // so nothing runs against the database until the insert is fetched.
        return principalSequence.map(s -> insertPrincipalWithSequence(db, s, client))
                .orElse(insertPrincipalWithoutSequence(db, client))
                .set(PRINCIPAL.DISPLAY_NAME, client.getDisplayName())
                .set(PRINCIPAL.LOCKED, client.getLockInfo().map(lock -> 1).orElse(0))
                .set(PRINCIPAL.LOCK_REASON, client.getLockInfo().map(LockInfo::getLockReason).orElse(null))
                .set(PRINCIPAL.LOCK_DATE, client.getLockInfo().map(LockInfo::getLockDate)
                        .map(DbTimestamps::ofInstant).orElse(null))
                .set(PRINCIPAL.CREATION_DATE, DbTimestamps.now())
                .set(PRINCIPAL.TENANT_ID, tenantId.tenantId())
                .set(PRINCIPAL.DESCRIPTION, client.getDescription().orElse(null))
                .set(PRINCIPAL.LABEL, client.getLabel().orElse(null));
    }

    private static InsertSetMoreStep<PrincipalRecord> insertPrincipalWithoutSequence(
            DSLContext db, TechnicalClient client) {
        return db.insertInto(PRINCIPAL)
                .set(PRINCIPAL.ID, client.getId().asString());
    }

    /**
     * The PK comes from the sequence's next value inside the insert; without a sequence, the PK
     * column is left for the database to fill.
     */
    private static InsertSetMoreStep<PrincipalRecord> insertPrincipalWithSequence(
            DSLContext db, Sequence<Integer> seq, TechnicalClient client) {
        return db.insertInto(PRINCIPAL)
                .set(PRINCIPAL.PK, seq.nextval())
                .set(PRINCIPAL.ID, client.getId().asString());
    }

    /**
     * Returns the number of rows updated, which is 0 when no principal with that ID exists in the
     * tenant.
     */
    public static int updatePrincipal(DSLContext db, TechnicalClient client, TenantId tenantId) {
            return db.update(PRINCIPAL)
                    .set(PRINCIPAL.DISPLAY_NAME, client.getDisplayName())
                    .set(PRINCIPAL.LOCKED, client.getLockInfo().map(lock -> 1).orElse(0))
                    .set(PRINCIPAL.LOCK_REASON, client.getLockInfo().map(LockInfo::getLockReason).orElse(null))
                    .set(PRINCIPAL.LOCK_DATE, client.getLockInfo().map(LockInfo::getLockDate)
                            .map(DbTimestamps::ofInstant).orElse(null))
                    .set(PRINCIPAL.DESCRIPTION, client.getDescription().orElse(null))
                    .set(PRINCIPAL.LABEL, client.getLabel().orElse(null))
                    .where(PRINCIPAL.ID.eq(client.getId().asString()))
                    .and(principalTenantMatches(tenantId))
                    .execute();
    }

    /**
     * LOCKED 0 gives empty, and any other value gives LockInfo with the stored reason and
     * converted date; a null LOCKED makes Optional.of throw NullPointerException.
     */
    public static Optional<LockInfo> recordToLockInfo(org.jooq.Record record) {
        return Optional.of(record.get(PRINCIPAL.LOCKED))
                .flatMap(locked -> {
                    if (locked == 0) {
                        return Optional.<LockInfo>empty();
                    }    else {
                        return Optional.<LockInfo>of(new LockInfo(record.get(PRINCIPAL.LOCK_REASON),
                                DbTimestamps.toInstant(record.get(PRINCIPAL.LOCK_DATE))));
                    }
                });
    }

    private SharedPrincipalQueries() {
        throw new AssertionError();
    }
}
