/*
 * Inserts and looks up FIDO users in a tenant-scoped table through jOOQ. Inserts stamp the
 * configured tenant; on Oracle the primary key is drawn from a named sequence, and on other
 * databases it is not set by this code. Lookups by relying party plus IAM user ID, or by user
 * handle, are confined to the tenant and mapped by the shared user mapper, with failures wrapped
 * in FailureException.
 */
package com.taldezo.iam.factor.infrastructure.service.fido;

import static com.taldezo.iam.base.misc.exception.Exceptions.wrapException;
import static com.taldezo.iam.database.infrastructure.JooqTransaction.jooqTransaction;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.FidoUserTable.FIDO_USER;
import static com.taldezo.iam.factor.infrastructure.repository.fido.SharedFidoQueries.iamUserIdEquals;
import static java.lang.String.format;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.core.infrastructure.db.JooqProvider;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.records.FidoUserRecord;
import com.taldezo.iam.factor.domain.model.fido.FidoUserRepository;
import com.taldezo.iam.factor.domain.model.fido.user.FidoUserHandle;
import com.taldezo.iam.factor.domain.model.fido.user.FidoUserPrincipal;
import com.taldezo.iam.factor.infrastructure.repository.fido.FidoRepositorySettings;
import com.taldezo.iam.factor.infrastructure.repository.fido.SharedFidoQueries;
import com.taldezo.iam.fido.api.domain.model.FidoRelyingPartyId;

import jakarta.inject.Inject;

import java.util.Optional;
import java.util.function.Supplier;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.InsertSetMoreStep;
import org.jooq.Sequence;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;

public final class FidoUserRepositoryImpl implements FidoUserRepository {

    /**
     * The DSL context is looked up on each use rather than cached.
     */
    private final Supplier<DSLContext> jooqDslProvider;
    private final TenantId tenantId;

    /**
     * Available if the database is Oracle, not available for other databases.
     */
    private final Optional<Sequence<Long>> userSequence;

    @Inject
    public FidoUserRepositoryImpl(FidoRepositorySettings repositorySettings) {
        this.jooqDslProvider = () -> JooqProvider.jooqProvider(repositorySettings.jooqConfig()).db();
        this.tenantId = repositorySettings.jooqConfig().tenantId();

        // Only the Oracle flag from the jOOQ config selects the sequence; every other database
        // gets an empty Optional.
        if (repositorySettings.jooqConfig().isOracleDatabase()) {
            userSequence = Optional.of(DSL.sequence(DSL.name("fido_user_seq"), SQLDataType.BIGINT));
        } else {
            userSequence = Optional.empty();
        }
    }

    @Override
    public void insert(FidoUserPrincipal fidoUser) {
        // The single insert runs inside a transaction, and any failure becomes a FailureException
        // naming the user and tenant.
        wrapException(
            () -> jooqTransaction(db()).execute(db -> insertFidoUser(db, fidoUser)),
            e -> new FailureException(format("Error inserting FIDO user user %s for tenant %s.", fidoUser, tenantId), e)
        );
    }

    private void insertFidoUser(DSLContext db, FidoUserPrincipal fidoUser) {
        // orElse evaluates its argument eagerly, so a second insert step is built even when a
        // sequence exists. Only the step chosen by map or orElse is executed.
        userSequence
            .map(sequence -> insertFidoUserWithoutSequence(fidoUser, db).set(FIDO_USER.PK, sequence.nextval()))
            .orElse(insertFidoUserWithoutSequence(fidoUser, db))
            .execute();
    }

    /**
     * The PK column is not set here; with a sequence, insertFidoUser adds it afterwards.
     */
    private InsertSetMoreStep<FidoUserRecord> insertFidoUserWithoutSequence(
        FidoUserPrincipal fidoUser,
        DSLContext db
    ) {
        return db.insertInto(FIDO_USER)
            .set(FIDO_USER.IAM_USER_ID, fidoUser.getIamUserId().getValue())
            .set(FIDO_USER.USER_HANDLE, fidoUser.getUserHandle().valueAsString())
            .set(FIDO_USER.RELYING_PARTY_ID, fidoUser.getRelyingPartyId().getId())
            .set(FIDO_USER.TENANT_ID, tenantId.tenantId());
    }

    @Override
    public Optional<FidoUserPrincipal> findBy(FidoRelyingPartyId relyingPartyId, UserId iamUserId) {
        // Matches relying party, IAM user and tenant. fetchOptional fails if more than one row
        // matches, and that failure is wrapped into a FailureException.
        return wrapException(
            () -> db().select()
                .from(FIDO_USER)
                .where(relyingPartyIdEquals(relyingPartyId))
                .and(iamUserIdEquals(iamUserId))
                .and(fidoUserTenantMatches())
                .fetchOptional(SharedFidoQueries::mapFidoUserRecord),
            e -> new FailureException(
                format(
                    "error finding FIDO user for relying party ID '%s' and IAM user '%s'", relyingPartyId, iamUserId
                ), e
            )
        );
    }

    private Condition relyingPartyIdEquals(FidoRelyingPartyId relyingPartyId) {
        return FIDO_USER.RELYING_PARTY_ID.eq(relyingPartyId.getId());
    }

    @Override
    public Optional<FidoUserPrincipal> findBy(FidoUserHandle userHandle) {
        // The handle alone is matched within the tenant, so the relying party plays no part in
        // this lookup.
        return wrapException(
            () -> db().select()
                .from(FIDO_USER)
                .where(userHandleEquals(userHandle))
                .and(fidoUserTenantMatches())
                .fetchOptional(SharedFidoQueries::mapFidoUserRecord),
            e -> new FailureException(format("error finding FIDO user with handle '%s'", userHandle), e)
        );
    }

    private Condition userHandleEquals(FidoUserHandle userHandle) {
        return FIDO_USER.USER_HANDLE.eq(userHandle.valueAsString());
    }

    /**
     * The same tenant condition the credential repository applies, so both repositories see the
     * same users.
     */
    private Condition fidoUserTenantMatches() {
        return FIDO_USER.TENANT_ID.eq(tenantId.tenantId());
    }

    private DSLContext db() {
        return jooqDslProvider.get();
    }
}
