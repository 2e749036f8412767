/*
 * Stores and reads the links between a username and an external provider account (provider id plus
 * subject) in the ACCOUNT_LINK table through jOOQ. Every read, update and delete filters on the
 * configured tenant, and inserts stamp that tenant, so one table can hold many tenants' links.
 * Writes go through jooqTransaction while reads use the context directly. Rows are turned into
 * AccountLinkData by a shared AccountLinkRecordMapper. Each public method hands wrapException a
 * factory that turns any failure into a FailureException naming its input.
 */
package com.taldezo.iam.common.infrastructure.repository;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.domain.model.accountlink.AccountLinkDataToPersist;
import com.taldezo.iam.common.domain.model.accountlink.AccountLinkId;
import com.taldezo.iam.common.domain.model.accountlink.AccountSub;
import com.taldezo.iam.common.domain.model.accountlink.persistence.AccountLinkData;
import com.taldezo.iam.common.domain.model.accountlink.persistence.AccountLinkUsernameChangeData;
import com.taldezo.iam.common.domain.model.provider.ProviderId;
import com.taldezo.iam.common.domain.service.accountlink.persistence.AccountLinkPersister;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.records.AccountLinkRecord;
import com.google.common.annotations.VisibleForTesting;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Optional;
import java.util.function.Supplier;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.InsertSetMoreStep;
import org.jooq.InsertSetStep;
import org.jooq.Result;
import org.jooq.Sequence;

import static com.taldezo.iam.base.misc.exception.Exceptions.wrapException;
import static com.taldezo.iam.core.infrastructure.db.JooqProvider.jooqProvider;
import static com.taldezo.iam.database.infrastructure.JooqTransaction.jooqTransaction;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.AccountLinkTable.ACCOUNT_LINK;
import static com.google.common.base.Preconditions.checkState;
import static org.jooq.impl.DSL.name;
import static org.jooq.impl.DSL.sequence;
import static org.jooq.impl.SQLDataType.INTEGER;

/**
 * SQL JOOQ-based persistence for account links. Use TenantId to restrict action to the account links of a specific tenant.
 */
public final class AccountLinkDatabasePersisterImpl implements AccountLinkPersister {

    /**
     * The mapper holds no state, so one static instance serves all calls.
     */
    private static final AccountLinkRecordMapper MAPPER = new AccountLinkRecordMapper();

    /**
     * Supplies a DSLContext on each use; with the config constructor every db() call goes through
     * jooqProvider again instead of keeping one context.
     */
    private final Supplier<DSLContext> provider;

    /**
     * When present, new link ids are drawn from this database sequence; when empty, the insert
     * does not set LINK_ID at all.
     */
    private final Optional<Sequence<Integer>> sequence;

    /**
     * Used both as the filter in every query and as the value written on insert, which keeps each
     * tenant's links separate.
     */
    private final TenantId tenantId;

    public AccountLinkDatabasePersisterImpl(JooqConfig jooqConfig) {
        this.provider = () -> jooqProvider(jooqConfig).db();
        // The configured sequence name becomes an INTEGER jOOQ sequence, so a config without a
        // name leaves sequence empty.
        this.sequence = jooqConfig.sequenceName().map(s -> sequence(name(s), INTEGER));
        this.tenantId = jooqConfig.tenantId();
    }

    /**
     * For testing. Uses the tenant "no_tenant" and no sequence.
     */
    @VisibleForTesting
    AccountLinkDatabasePersisterImpl(DSLContext db) {
        this.provider = () -> db;
        this.sequence = Optional.empty();
        // This constructor fixes the tenant and omits the sequence, so tests must provide a table
        // where LINK_ID can be filled without a sequence.
        this.tenantId = TenantId.tenantId("no_tenant");
    }

    /**
     * Inserts and reads the stored row back in one statement via RETURNING, so generated values
     * such as LINK_ID and ESTABLISHED_AT come back mapped.
     */
    @Override
    public AccountLinkData persistAndLoad(AccountLinkDataToPersist data) {
        return wrapException(() -> MAPPER.map(jooqTransaction(db())
                .executeAndReturn(db -> insert(db, data).returning().fetchOne())),
                e -> new FailureException("Could not persist and load " + data, e));
    }

    /**
     * Same insert as persistAndLoad but without reading the row back; it catches the exception
     * itself instead of going through wrapException.
     */
    @Override
    public void persist(AccountLinkDataToPersist data) {
        try {
            jooqTransaction(db()).execute(db -> insert(db, data).execute());
        } catch (Exception e) {
            throw new FailureException("Could not persist " + data, e);
        }
    }

    /**
     * Yields empty for no match and throws, wrapped in FailureException, if more than one row
     * matches within the tenant.
     */
    @Override
    public Optional<AccountLinkData> findUnique(ProviderId providerId, AccountSub accountSub) {
        return wrapException(() -> find(providerId, accountSub).map(MAPPER::map),
                e -> new FailureException("Could not find unique account link for " + accountSub + " and " + providerId, e));
    }

    /**
     * Links are sorted by provider id, so callers get a stable order.
     */
    @Override
    public Collection<AccountLinkData> findByUser(String username) {
        return wrapException(() -> db().selectFrom(ACCOUNT_LINK)
                .where(usernameMatches(username))
                .and(accountLinkTenantMatches())
                .orderBy(ACCOUNT_LINK.PROVIDER_ID.asc())
                .fetch()
                .map(MAPPER),
                e -> new FailureException("Could not find the account links of the user '" + username + "'", e));
    }

    @SuppressWarnings("UnusedReturnValue")
    @Override
    public int deleteByUser(String username) {
        // Returns how many rows were removed, zero if the user has no links in this tenant.
        return wrapException(() -> jooqTransaction(db()).executeAndReturn(db -> deleteByUser(db, username)),
                e -> new FailureException("Could not delete the account links of the user '" + username + "'", e));
    }

    @SuppressWarnings("UnusedReturnValue")
    @Override
    public int delete(AccountLinkId id) {
        return wrapException(() -> jooqTransaction(db()).executeAndReturn(db -> delete(db, id)),
                e -> new FailureException("Could not delete the account link with id " + id, e));
    }

    @Override
    public int updateUsername(AccountLinkUsernameChangeData accountLinkUsernameChangeData) {
        // Renames the user on every link of the old username in this tenant and returns the row
        // count.
        return wrapException(() -> jooqTransaction(db()).executeAndReturn(db -> updateUsername(db, accountLinkUsernameChangeData)),
                e -> new FailureException("Could not update the username " + accountLinkUsernameChangeData, e));
    }

    @Override
    public boolean hasLinkForProvider(String username, ProviderId providerId) {
        // Fetches every matching row and only checks whether any came back.
        return wrapException(() -> db().selectOne()
                .from(ACCOUNT_LINK)
                .where(ACCOUNT_LINK.USERNAME.eq(username))
                .and(ACCOUNT_LINK.PROVIDER_ID.eq(providerId.id()))
                .and(accountLinkTenantMatches())
                .fetch()
                .isNotEmpty(),
                e -> new FailureException("Could not check if the user '" + username + "' has a link for '" + providerId + "'", e));
    }

    private Optional<AccountLinkRecord> find(ProviderId providerId, AccountSub accountSub) {
        Result<AccountLinkRecord> result = db().selectFrom(ACCOUNT_LINK)
                .where(ACCOUNT_LINK.PROVIDER_ID.eq(providerId.id()))
                .and(ACCOUNT_LINK.ACCOUNT_SUB.eq(accountSub.sub()))
                .and(accountLinkTenantMatches())
                .fetch();
        // The size check runs before taking the first row, so a duplicate never gets silently
        // dropped: two rows for the same provider and subject make checkState fail with "but got
        // 2".
        return checkOnlyOneResult(result, accountSub, providerId).stream().findFirst();
    }

    /**
     * Throws IllegalStateException from checkState when the result has more than one row; zero or
     * one row passes through unchanged.
     */
    private Result<AccountLinkRecord> checkOnlyOneResult(Result<AccountLinkRecord> result, AccountSub accountSub, ProviderId providerId) {
        int resultSize = result.size();
        checkState(resultSize <= 1, "Expected only one link for provider id '" + providerId + "', accountSub '" + accountSub
                + "' and tenant id '" + tenantId.tenantId() + "' but got " + resultSize);
        return result;
    }

    private int updateUsername(DSLContext db, AccountLinkUsernameChangeData accountLinkUsernameChangeData) {
        return db.update(ACCOUNT_LINK)
                .set(ACCOUNT_LINK.USERNAME, accountLinkUsernameChangeData.newUsername())
                .where(usernameMatches(accountLinkUsernameChangeData.oldUsername()))
                .and(accountLinkTenantMatches())
                .execute();
    }

    private int delete(DSLContext db, AccountLinkId id) {
        return db.deleteFrom(ACCOUNT_LINK)
                .where(ACCOUNT_LINK.LINK_ID.eq(id.id()))
                .and(accountLinkTenantMatches())
                .execute();
    }

    /**
     * ESTABLISHED_AT is taken from the application's clock via LocalDateTime.now, not from the
     * database.
     */
    private InsertSetMoreStep<AccountLinkRecord> insert(DSLContext db, AccountLinkDataToPersist data) {
        return startInsertStatement(db, data.username())
                .set(ACCOUNT_LINK.PROVIDER_ID, data.providerId())
                .set(ACCOUNT_LINK.ACCOUNT_SUB, data.accountSub())
                .set(ACCOUNT_LINK.ACCOUNT_INFO, data.accountInfo())
                .set(ACCOUNT_LINK.ESTABLISHED_AT, LocalDateTime.now())
                .set(ACCOUNT_LINK.TENANT_ID, tenantId.tenantId());
    }

    private InsertSetMoreStep<AccountLinkRecord> startInsertStatement(DSLContext db, String username) {
        // The fallback argument to orElse is built even when a sequence exists, but only the step
        // from insertWithSequence is returned then.
        return sequence
                .map(s -> insertWithSequence(db, s, username))
                .orElse(insertWithoutSequence(db, username));
    }

    private InsertSetMoreStep<AccountLinkRecord> insertWithoutSequence(DSLContext db, String username) {
        return beginInsert(db).set(ACCOUNT_LINK.USERNAME, username);
    }

    private InsertSetMoreStep<AccountLinkRecord> insertWithSequence(DSLContext db, Sequence<Integer> seq, String username) {
        // nextval is evaluated inside the INSERT, so the id is drawn by the database when the
        // statement runs.
        return beginInsert(db)
                .set(ACCOUNT_LINK.LINK_ID, seq.nextval())
                .set(ACCOUNT_LINK.USERNAME, username);
    }

    private InsertSetStep<AccountLinkRecord> beginInsert(DSLContext db) {
        return db.insertInto(ACCOUNT_LINK);
    }

    private int deleteByUser(DSLContext db, String username) {
        return db.deleteFrom(ACCOUNT_LINK)
                .where(usernameMatches(username))
                .and(accountLinkTenantMatches())
                .execute();
    }

    private DSLContext db() {
        return provider.get();
    }

    /**
     * Shared by all queries; leaving it out of a query would let it touch other tenants' rows.
     */
    private Condition accountLinkTenantMatches() {
        return ACCOUNT_LINK.TENANT_ID.eq(tenantId.tenantId());
    }

    private static Condition usernameMatches(String username) {
        return ACCOUNT_LINK.USERNAME.eq(username);
    }
}
