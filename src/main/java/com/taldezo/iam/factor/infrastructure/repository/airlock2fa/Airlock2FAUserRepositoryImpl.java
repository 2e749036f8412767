/*
 * Keeps the mapping between an IAM user ID and a 2FA account ID in one table through jOOQ, scoped
 * to the tenant taken from the configuration. Every lookup, update and delete adds the tenant
 * condition, and inserts write the tenant ID, so one instance works only on its own tenant's rows.
 * On Oracle, inserts take the primary key from a named sequence; on other databases the database
 * assigns it. Insert and update run inside a jOOQ transaction, while delete runs its statement
 * directly, and every failure is raised as a FailureException naming the tenant.
 */
package com.taldezo.iam.factor.infrastructure.repository.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.Airlock_2faUserTable;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.records.Airlock_2faUserRecord;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUser;
import com.taldezo.iam.factor.domain.service.airlock2fa.repository.Airlock2FAUserRepository;

import jakarta.inject.Inject;

import java.util.Optional;
import java.util.function.Supplier;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.InsertSetMoreStep;
import org.jooq.Sequence;

import static com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId.airlock2FAAccountId;
import static com.taldezo.iam.base.api.domain.model.user.UserId.userId;
import static com.taldezo.iam.base.misc.exception.Exceptions.wrapException;
import static com.taldezo.iam.core.infrastructure.db.JooqProvider.jooqProvider;
import static com.taldezo.iam.database.infrastructure.JooqTransaction.jooqTransaction;
import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUser.airlock2FAUser;
import static java.lang.String.format;
import static org.jooq.impl.DSL.name;
import static org.jooq.impl.DSL.sequence;
import static org.jooq.impl.SQLDataType.INTEGER;

public class Airlock2FAUserRepositoryImpl implements Airlock2FAUserRepository {

    /**
     * Supplies a DSLContext when an operation runs, not when the repository is built.
     */
    private final Supplier<DSLContext> jooqDslProvider;
    /**
     * Written into each new row and compared in every read, update and delete condition.
     */
    private final TenantId tenantId;
    /**
     * Present only on Oracle, where it fills the user table's primary key.
     */
    private final Optional<Sequence<Integer>> userSequence;

    @Inject
    public Airlock2FAUserRepositoryImpl(final JooqConfig jooqConfig) {
        this.jooqDslProvider = () -> jooqProvider(jooqConfig).db();
        this.tenantId = jooqConfig.tenantId();
        // On other databases insertUser leaves the key out of the statement.
        if (jooqConfig.isOracleDatabase()) {
            this.userSequence = Optional.of(sequence(name("airlock_2fa_user_seq"), INTEGER));
        } else {
            this.userSequence = Optional.empty();
        }
    }

    /**
     * fetchOptional returns an empty Optional when no row matches in this tenant, and fails if
     * more than one does. That failure surfaces as a FailureException with the IAM user and
     * tenant.
     */
    @Override
    public Optional<Airlock2FAUser> findBy(final UserId iamUserId) {
        return wrapException(() -> db().select()
                .from(Airlock_2faUserTable.AIRLOCK_2FA_USER)
                .where(iamUsernameEquals(iamUserId))
                .and(airlock2FAUserTenantMatches())
                .fetchOptional(Airlock2FAUserRepositoryImpl::airlock2FAUserFrom),
            e -> new FailureException(format("Error finding Airlock 2FA account record for IAM user '%s' and tenant '%s'",
                iamUserId,
                tenantId),
                e)
        );
    }

    /**
     * Same single-row rule as the lookup by IAM user, but keyed on the 2FA account ID column.
     */
    @Override
    public Optional<Airlock2FAUser> findBy(final Airlock2FAAccountId accountId) {
        return wrapException(() -> db().select()
                .from(Airlock_2faUserTable.AIRLOCK_2FA_USER)
                .where(accountIdEquals(accountId))
                .and(airlock2FAUserTenantMatches())
                .fetchOptional(Airlock2FAUserRepositoryImpl::airlock2FAUserFrom),
            e -> new FailureException(format("Error finding Airlock 2FA account record with ID '%s' and tenant '%s'",
                accountId.getId(),
                tenantId),
                e)
        );
    }

    /**
     * Builds the domain user from just two columns: IAM user ID and account ID. The tenant and
     * primary-key columns are not read back.
     */
    private static Airlock2FAUser airlock2FAUserFrom(final org.jooq.Record r) {
        return airlock2FAUser(
            userId(r.get(Airlock_2faUserTable.AIRLOCK_2FA_USER.IAM_USER_ID)),
            airlock2FAAccountId(r.get(Airlock_2faUserTable.AIRLOCK_2FA_USER.AIRLOCK_2FA_USER_ID))
        );
    }

    @Override
    public void insert(final Airlock2FAUser user) {
        try {
            // Every exception from the transaction is wrapped, not only database access errors.
            jooqTransaction(db()).execute(db -> insertUser(db, user));
        } catch (Exception e) {
            throw new FailureException(format("Error inserting Airlock 2FA account '%s' for tenant '%s'", user, tenantId), e);
        }
    }

    @Override
    public void update(final Airlock2FAUser user) {
        try {
            // Changes only the IAM user ID of the row with this account ID in this tenant. If no
            // such row exists, nothing is updated and no error is raised.
            jooqTransaction(db()).execute(db -> db.update(Airlock_2faUserTable.AIRLOCK_2FA_USER)
                .set(Airlock_2faUserTable.AIRLOCK_2FA_USER.IAM_USER_ID, user.getIamUserId().getValue())
                .where(accountIdEquals(user.getAccountId()))
                .and(airlock2FAUserTenantMatches())
                .execute()
            );
        } catch (Exception e) {
            throw new FailureException(format("Error updating Airlock 2FA account '%s' for tenant '%s'", user, tenantId), e);
        }
    }

    private void insertUser(final DSLContext db, final Airlock2FAUser user) {
        // orElse evaluates its argument eagerly, so on Oracle a second sequence-free statement is
        // built but never executed. Only the statement chosen by the Optional runs.
        userSequence.map(sequence -> insertUserWithoutSequence(user, db).set(Airlock_2faUserTable.AIRLOCK_2FA_USER.PK, sequence.nextval()))
            .orElse(insertUserWithoutSequence(user, db))
            .execute();
    }

    /**
     * Sets the IAM user ID, account ID and tenant but not the primary key, so insertUser can add
     * the sequence value on Oracle.
     */
    private InsertSetMoreStep<Airlock_2faUserRecord> insertUserWithoutSequence(final Airlock2FAUser user, final DSLContext db) {
        return db.insertInto(Airlock_2faUserTable.AIRLOCK_2FA_USER)
            .set(Airlock_2faUserTable.AIRLOCK_2FA_USER.IAM_USER_ID, user.getIamUserId().getValue())
            .set(Airlock_2faUserTable.AIRLOCK_2FA_USER.AIRLOCK_2FA_USER_ID, user.getAccountId().getId())
            .set(Airlock_2faUserTable.AIRLOCK_2FA_USER.TENANT_ID, tenantId.tenantId());
    }

    @Override
    public void delete(final Airlock2FAAccountId accountId) {
        // Runs outside jooqTransaction and removes only rows of this tenant. The row count is
        // discarded, so deleting an unknown account is not an error.
        wrapException(() -> db().delete(Airlock_2faUserTable.AIRLOCK_2FA_USER)
                .where(accountIdEquals(accountId))
                .and(airlock2FAUserTenantMatches())
                .execute(),
            t -> new FailureException(format("Error deleting Airlock 2FA account with id '%s' for tenant '%s'",
                accountId.getId(),
                tenantId),
                t)
        );
    }

    /**
     * Compares the IAM user ID column, which findBy uses when the caller has an IAM user ID.
     */
    private Condition iamUsernameEquals(UserId username) {
        return Airlock_2faUserTable.AIRLOCK_2FA_USER.IAM_USER_ID.eq(username.getValue());
    }

    private Condition accountIdEquals(final Airlock2FAAccountId accountId) {
        return Airlock_2faUserTable.AIRLOCK_2FA_USER.AIRLOCK_2FA_USER_ID.eq(accountId.getId());
    }

    /**
     * Applied to every read, update and delete so that rows of other tenants stay out of reach.
     */
    private Condition airlock2FAUserTenantMatches() {
        return Airlock_2faUserTable.AIRLOCK_2FA_USER.TENANT_ID.eq(tenantId.tenantId());
    }

    private DSLContext db() {
        return jooqDslProvider.get();
    }


}
