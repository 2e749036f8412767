/*
 * Persists and reads FIDO credentials through jOOQ, joining each credential row to its owning FIDO
 * user row so that lookups are confined to the configured tenant and usually to one user handle.
 * Insert and update each run inside a jOOQ transaction that writes the row and then reads it back
 * through the same DSL context, so the caller receives the stored state. Transports are written,
 * selected and parsed only when the settings enable it; otherwise mapped credentials carry an
 * empty transport set. Query failures are wrapped in FailureException, except that update rethrows
 * EntityNotFoundException unchanged.
 */
package com.taldezo.iam.factor.infrastructure.service.fido;

import static com.taldezo.iam.base.infrastructure.db.DbBooleanConverter.booleanToByte;
import static com.taldezo.iam.base.infrastructure.db.DbBooleanConverter.byteToBoolean;
import static com.taldezo.iam.base.infrastructure.db.DbInstantConverter.toNanoSecondsSinceEpoch;
import static com.taldezo.iam.base.infrastructure.db.DbUtils.assertExactlyOneRecordAffectedOrElseHandleExceptions;
import static com.taldezo.iam.base.misc.exception.Exceptions.wrapException;
import static com.taldezo.iam.database.infrastructure.JooqTransaction.jooqTransaction;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.FidoCredentialTable.FIDO_CREDENTIAL;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.FidoUserTable.FIDO_USER;
import static com.taldezo.iam.factor.infrastructure.repository.fido.SharedFidoQueries.fidoCredentialIdEquals;
import static java.lang.String.format;
import static org.jooq.impl.DSL.select;

import com.taldezo.iam.base.api.domain.model.exception.EntityNotFoundException;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.infrastructure.db.DbInstantConverter;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.records.FidoCredentialRecord;
import com.taldezo.iam.factor.domain.model.fido.FidoCredentialIdAndTransports;
import com.taldezo.iam.factor.domain.model.fido.FidoCredentialRepository;
import com.taldezo.iam.factor.domain.model.fido.FidoPublicKey;
import com.taldezo.iam.factor.domain.model.fido.FidoRegisteredCredential;
import com.taldezo.iam.factor.domain.model.fido.FidoRegistrationCredential;
import com.taldezo.iam.factor.domain.model.fido.FidoSignatureCounter;
import com.taldezo.iam.factor.domain.model.fido.user.FidoUser;
import com.taldezo.iam.factor.domain.model.fido.user.FidoUserHandle;
import com.taldezo.iam.factor.domain.model.fido.user.FidoUserPrincipal;
import com.taldezo.iam.factor.infrastructure.repository.fido.FidoRepositorySettings;
import com.taldezo.iam.factor.infrastructure.repository.fido.SharedFidoQueries;
import com.taldezo.iam.core.infrastructure.db.JooqProvider;
import com.taldezo.iam.fido.api.domain.model.FidoCredentialId;
import com.taldezo.iam.fido.api.domain.model.FidoPublicKeyCredentialId;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.InsertSetMoreStep;
import org.jooq.Record;
import org.jooq.Record1;
import org.jooq.SelectConditionStep;
import org.jooq.SelectFieldOrAsterisk;
import org.jooq.tools.StringUtils;

public final class FidoCredentialRepositoryImpl implements FidoCredentialRepository {

    /**
     * Used both to join transports when writing and to split them when reading, so changing it
     * would misread rows written with the old separator.
     */
    private static final String TRANSPORTS_SEPARATOR = ",";

    /**
     * The DSL context is looked up on each use rather than cached.
     */
    private final Supplier<DSLContext> jooqDslProvider;
    /**
     * Read once from the jOOQ config; every condition on the user table compares TENANT_ID against
     * this value.
     */
    private final TenantId tenantId;
    /**
     * Fixed at construction. The insert, the select lists and both mappers all branch on it, and
     * they must agree so that TRANSPORTS is only read when it was selected.
     */
    private final boolean persistTransports;

    @Inject
    public FidoCredentialRepositoryImpl(FidoRepositorySettings repositorySettings) {
        this.jooqDslProvider = () -> JooqProvider.jooqProvider(repositorySettings.jooqConfig()).db();
        this.tenantId = repositorySettings.jooqConfig().tenantId();
        persistTransports = repositorySettings.persistTransports();
    }

    @Override
    public FidoRegisteredCredential insert(FidoRegistrationCredential credential) {
        // Insert and read-back share one transactional context, so the read-back sees the new row.
        // Any exception from either step becomes a FailureException naming the credential.
        return wrapException(
            () -> jooqTransaction(db())
                    .executeAndReturn(
                        db -> {
                            insertFidoCredential(db, credential);
                            return retrieveRegisteredCredentialBy(db, credential.getId(), credential.getUserHandle());
                        }
                    ),
            e -> new FailureException(String.format("Error inserting FIDO credential %s", credential), e)
        );
    }

    private void insertFidoCredential(DSLContext db, FidoRegistrationCredential credential) {
        // FIDO_USER_PK is filled from a subquery that resolves the user handle within this tenant
        // in the same statement. Both the raw public key credential ID and its SHA-512 hash are
        // stored, because the public-key lookup matches on the hash column. Optional first and
        // last usage times become nanoseconds since the epoch, or NULL when absent.
        InsertSetMoreStep<FidoCredentialRecord> fidoCredentials = db.insertInto(FIDO_CREDENTIAL)
            .set(FIDO_CREDENTIAL.ID, credential.getId().asString())
            .set(FIDO_CREDENTIAL.FIDO_USER_PK, fidoUserPrimaryKey(credential.getUserHandle(), db))
            .set(FIDO_CREDENTIAL.NAME, credential.getName().getName())
            .set(FIDO_CREDENTIAL.DISPLAY_NAME, credential.getDisplayName().getName())
            .set(FIDO_CREDENTIAL.PUBLIC_KEY_CREDENTIAL_ID, credential.getPublicKeyCredentialId().bytes())
            .set(FIDO_CREDENTIAL.PUBLIC_KEY_CREDENTIAL_ID_HASH, credential.getPublicKeyCredentialId().sha512())
            .set(FIDO_CREDENTIAL.PUBLIC_KEY, credential.getPublicKey().bytes())
            .set(FIDO_CREDENTIAL.SIGNATURE_COUNTER, credential.getSignatureCounter().getCount())
            .set(FIDO_CREDENTIAL.RESIDENT_REQUESTED, booleanToByte(credential.isResidentRequested()))
            .set(FIDO_CREDENTIAL.ATTESTATION_OBJECT, credential.getAttestationObject().bytes())
            .set(FIDO_CREDENTIAL.REGISTERED_AT, toNanoSecondsSinceEpoch(credential.getRegisteredAt()))
            .set(
                FIDO_CREDENTIAL.FIRST_USED_AT,
                credential.firstUsedAt().map(DbInstantConverter::toNanoSecondsSinceEpoch).orElse(null)
            )
            .set(
                FIDO_CREDENTIAL.LAST_USED_AT,
                credential.lastUsedAt().map(DbInstantConverter::toNanoSecondsSinceEpoch).orElse(null)
            )
            .set(FIDO_CREDENTIAL.TOTAL_USAGES, credential.totalUsages())
            .set(FIDO_CREDENTIAL.LOCKED, booleanToByte(credential.isLocked()));

        // When transports are disabled, the column is simply left out of the insert.
        if (persistTransports) {
            fidoCredentials = fidoCredentials.set(FIDO_CREDENTIAL.TRANSPORTS, transportsToString(credential.getTransports()));
        }
        fidoCredentials.execute();
    }

    /**
     * Sorting makes the stored string independent of set iteration order, e.g. {"usb", "nfc"}
     * always becomes "nfc,usb".
     */
    private static String transportsToString(Set<String> transports) {
        return transports.stream().sorted().collect(Collectors.joining(TRANSPORTS_SEPARATOR));
    }

    /**
     * Inverse of transportsToString. A null or blank value gives an empty set, and blank pieces
     * are dropped, e.g. "nfc,,usb" gives {nfc, usb}. Pieces are not trimmed, so " usb" keeps its
     * leading space.
     */
    private static Set<String> stringToTransports(@Nullable String transports) {
        if (StringUtils.isBlank(transports)) {
            return Collections.emptySet();
        }

        return Arrays.stream(transports.split(TRANSPORTS_SEPARATOR))
            .filter(org.apache.commons.lang3.StringUtils::isNotBlank)
            .collect(Collectors.toSet());
    }

    /**
     * Returned unexecuted so that it can be embedded as a subquery in the insert and in the user
     * lookup.
     */
    private SelectConditionStep<Record1<Long>> fidoUserPrimaryKey(final FidoUserHandle userHandle, DSLContext db) {
        return db.select(FIDO_USER.PK)
            .from(FIDO_USER)
            .where(fidoUserHandleEquals(userHandle))
            .and(fidoUserTenantMatches());
    }

    private Condition fidoUserTenantMatches() {
        return FIDO_USER.TENANT_ID.eq(tenantId.tenantId());
    }

    /**
     * Loads the full user principal by handle first, because findBy needs it both to filter and to
     * attach to the result. A query error and an empty result both produce a FailureException with
     * the same user message; a missing credential produces a separate message.
     */
    private FidoRegisteredCredential retrieveRegisteredCredentialBy(DSLContext db, @NonNull FidoCredentialId id,
            @NonNull FidoUserHandle userHandle) {
        final String failureMessage = format("error finding FIDO user with handle '%s'", userHandle);
        final FidoUserPrincipal fidoUser = wrapException(
            () -> db.select()
                .from(FIDO_USER)
                .where(FIDO_USER.PK.eq(fidoUserPrimaryKey(userHandle, db)))
                .fetchOptional(SharedFidoQueries::mapFidoUserRecord),
            e -> new FailureException(failureMessage, e)
        )
            .orElseThrow(() -> new FailureException(failureMessage));

        return findBy(db, id, fidoUser).orElseThrow(
            () -> new FailureException(format("FIDO credential with ID '%s' not found", id))
        );
    }

    /**
     * Returns the raw ID bytes of every credential registered to the user in this tenant, locked
     * ones included, or an empty list if there are none.
     */
    @Override
    public List<FidoPublicKeyCredentialId> credentialIdsRegisteredTo(final FidoUserPrincipal fidoUser) {
        return wrapException(
            () -> selectCredentialIdsRegisteredTo(fidoUser).fetch(
                it -> FidoPublicKeyCredentialId.publicKeyCredentialId(
                    it.get(FIDO_CREDENTIAL.PUBLIC_KEY_CREDENTIAL_ID)
                )
            ),
            e -> new FailureException(format("error finding FIDO credential for user '%s'", fidoUser), e)
        );
    }

    /**
     * onKey() joins through the foreign key between the credential and user tables, which the
     * generated schema is expected to declare.
     */
    private SelectConditionStep<Record1<byte[]>> selectCredentialIdsRegisteredTo(FidoUser fidoUser) {
        return db().select(FIDO_CREDENTIAL.PUBLIC_KEY_CREDENTIAL_ID)
            .from(FIDO_CREDENTIAL)
            .join(FIDO_USER)
            .onKey()
            .where(fidoUserHandleEquals(fidoUser.getUserHandle()))
            .and(fidoUserTenantMatches());
    }

    @Override
    public List<FidoCredentialIdAndTransports> credentialIdsAndTransportsUsableBy(final FidoUser fidoUser) {
        // The select list follows persistTransports so that mapCredentialIdAndTransports only
        // reads columns that were fetched.
        final Collection<? extends SelectFieldOrAsterisk> fieldsToSelect =
                persistTransports
                        ? List.of(FIDO_CREDENTIAL.PUBLIC_KEY_CREDENTIAL_ID, FIDO_CREDENTIAL.TRANSPORTS)
                        : List.of(FIDO_CREDENTIAL.PUBLIC_KEY_CREDENTIAL_ID);

        // Unlike credentialIdsRegisteredTo, this adds notLocked(), so locked credentials are not
        // offered.
        return wrapException(
            () -> db().select(fieldsToSelect)
                .from(FIDO_CREDENTIAL)
                .join(FIDO_USER)
                .onKey()
                .where(fidoUserHandleEquals(fidoUser.getUserHandle()))
                .and(fidoUserTenantMatches())
                .and(notLocked())
                .fetch(this::mapCredentialIdAndTransports),
            e -> new FailureException(format("error finding FIDO credential for FIDO user '%s'", fidoUser), e)
        );
    }

    @Override
    public Optional<FidoRegisteredCredential> findBy(
        final FidoUserPrincipal fidoUser,
        final FidoPublicKeyCredentialId publicCredentialId
    ) {
        // Matches on the SHA-512 hash of the public key credential ID, computed the same way as on
        // insert. fetchOptional fails if more than one row matches, and that failure is wrapped
        // like any other.
        return wrapException(
            () -> db().select(SharedFidoQueries.fidoUserCredentialAvailableFields(persistTransports))
                .from(FIDO_CREDENTIAL)
                .join(FIDO_USER)
                .onKey()
                .where(fidoUserHandleEquals(fidoUser.getUserHandle()))
                .and(fidoUserTenantMatches())
                .and(publicKeyCredentialIdHashEquals(publicCredentialId.sha512()))
                .fetchOptional(it -> mapRegisteredCredential(fidoUser, it)),
            e -> new FailureException(
                format("error finding FIDO credential with id '%s' for FIDO user '%s'", publicCredentialId, fidoUser), e
            )
        );
    }

    /**
     * The credential is matched by ID, the given user's handle and tenant. The given user is
     * attached to the result as passed.
     */
    @Override
    public Optional<FidoRegisteredCredential> findBy(final FidoUserPrincipal fidoUser, final FidoCredentialId credentialId) {
        // Runs outside any transaction, using a context freshly obtained from db().
        return findBy(db(), credentialId, fidoUser);
    }

    @Override
    public FidoRegisteredCredential update(FidoRegisteredCredential credential) {
        try {
            // Update and read-back share one transaction. The affected-row count and a prebuilt
            // not-found exception are passed to
            // assertExactlyOneRecordAffectedOrElseHandleExceptions, which decides whether the
            // update counts as successful.
            return jooqTransaction(db()).executeAndReturn(
                db -> {
                    assertExactlyOneRecordAffectedOrElseHandleExceptions(
                        updateFidoCredential(db, credential), credentialNotFoundException(credential.getId())
                    );
                    // The read-back filters by the credential's own user handle as well as the
                    // tenant, so it can come back empty even though the update matched on ID and
                    // tenant alone.
                    return findBy(db, credential.getId(), credential.getFidoUser())
                        .orElseThrow(
                            () -> new FailureException(
                                format(
                                    "Could not read back FIDO credential with ID '%s' for user '%s",
                                    credential.getId(), credential.getFidoUser()
                                )
                            )
                        );
                }
            );
        } catch (EntityNotFoundException e) {
            // Rethrown unchanged so that callers can tell a missing credential apart from other
            // failures, which are all wrapped below.
            throw e;
        } catch (Exception e) {
            throw new FailureException(
                format("Error while updating FIDO credential with ID '%s'", credential.getId()), e
            );
        }
    }

    private Condition notLocked() {
        // LOCKED is a byte flag, and any value other than 1 counts as unlocked. In SQL, a NULL
        // LOCKED makes this condition unknown, so such rows are excluded as well.
        return FIDO_CREDENTIAL.LOCKED.notEqual((byte) 1);
    }

    /**
     * Takes the context as a parameter so that update and retrieveRegisteredCredentialBy can run
     * it inside their transactions. It filters by credential ID, user handle and tenant.
     */
    private Optional<FidoRegisteredCredential> findBy(
        DSLContext db,
        final FidoCredentialId credentialId,
        final FidoUserPrincipal fidoUser
    ) {
        return wrapException(
            () -> db.select(SharedFidoQueries.fidoUserCredentialAvailableFields(persistTransports))
                .from(FIDO_CREDENTIAL)
                .join(FIDO_USER)
                .onKey()
                .where(fidoCredentialIdEquals(credentialId))
                .and(fidoUserHandleEquals(fidoUser.getUserHandle()))
                .and(fidoUserTenantMatches())
                .fetchOptional(it -> mapRegisteredCredential(fidoUser, it)),
            e -> new FailureException(
                format("error finding FIDO credential with id '%s' for FIDO user '%s'", credentialId, fidoUser), e
            )
        );
    }

    /**
     * Changes only the usage fields. Keys, public key, lock flag and transports are left as
     * stored. The IN subquery restricts the credential ID to rows whose user belongs to this
     * tenant, without checking the user handle. Returns the affected-row count.
     */
    private int updateFidoCredential(final DSLContext db, final FidoRegisteredCredential credential) {
        return db.update(FIDO_CREDENTIAL)
            .set(FIDO_CREDENTIAL.SIGNATURE_COUNTER, credential.getSignatureCounter().getCount())
            .set(FIDO_CREDENTIAL.TOTAL_USAGES, credential.totalUsages())
            .set(
                FIDO_CREDENTIAL.FIRST_USED_AT,
                credential.firstUsedAt().map(DbInstantConverter::toNanoSecondsSinceEpoch).orElse(null)
            )
            .set(
                FIDO_CREDENTIAL.LAST_USED_AT,
                credential.lastUsedAt().map(DbInstantConverter::toNanoSecondsSinceEpoch).orElse(null)
            )
            .where(
                FIDO_CREDENTIAL.ID.in(
                    select(FIDO_CREDENTIAL.ID)
                        .from(FIDO_CREDENTIAL)
                        .join(FIDO_USER)
                        .on(FIDO_USER.PK.eq(FIDO_CREDENTIAL.FIDO_USER_PK))
                        .and(fidoUserTenantMatches())
                        .where(fidoCredentialIdEquals(credential.getId()))
                )
            )
            .execute();
    }

    /**
     * Built on every update call, even when the update succeeds.
     */
    private EntityNotFoundException credentialNotFoundException(FidoCredentialId id) {
        return new EntityNotFoundException(format("Credential with ID '%s' not found for tenant '%s'", id, tenantId));
    }

    /**
     * Compares the handle's string form, the same form FidoUserRepositoryImpl writes on insert.
     */
    private Condition fidoUserHandleEquals(FidoUserHandle userHandle) {
        return FIDO_USER.USER_HANDLE.eq(userHandle.valueAsString());
    }

    private Condition publicKeyCredentialIdHashEquals(byte[] hash) {
        return FIDO_CREDENTIAL.PUBLIC_KEY_CREDENTIAL_ID_HASH.eq(hash);
    }

    /**
     * This branch must match the select list in credentialIdsAndTransportsUsableBy, since
     * TRANSPORTS is only in the record when persistTransports is on.
     */
    private FidoCredentialIdAndTransports mapCredentialIdAndTransports(Record record) {
        if (persistTransports) {
            return new FidoCredentialIdAndTransports(
                    FidoPublicKeyCredentialId.publicKeyCredentialId(record.get(FIDO_CREDENTIAL.PUBLIC_KEY_CREDENTIAL_ID)),
                    stringToTransports(record.get(FIDO_CREDENTIAL.TRANSPORTS)));
        }

        return new FidoCredentialIdAndTransports(
                FidoPublicKeyCredentialId.publicKeyCredentialId(record.get(FIDO_CREDENTIAL.PUBLIC_KEY_CREDENTIAL_ID)),
                Collections.emptySet());
    }

    /**
     * The user is taken from the argument rather than the record. Usage fields are extracted by
     * SharedFidoQueries from the same record.
     */
    private FidoRegisteredCredential mapRegisteredCredential(FidoUserPrincipal fidoUser, Record record) {
        final FidoRegisteredCredential.FidoRegisteredCredentialBuilder fidoRegisteredCredentialBuilder =
                FidoRegisteredCredential.builder()
                        .id(FidoCredentialId.credentialId(record.get(FIDO_CREDENTIAL.ID)))
                        .publicKeyCredentialId(FidoPublicKeyCredentialId.publicKeyCredentialId(record.get(FIDO_CREDENTIAL.PUBLIC_KEY_CREDENTIAL_ID)))
                        .fidoUser(fidoUser)
                        .publicKey(FidoPublicKey.publicKey(record.get(FIDO_CREDENTIAL.PUBLIC_KEY)))
                        .signatureCounter(FidoSignatureCounter.signatureCounter(record.get(FIDO_CREDENTIAL.SIGNATURE_COUNTER)))
                        .locked(byteToBoolean(record.get(FIDO_CREDENTIAL.LOCKED)))
                        .usage(SharedFidoQueries.extractTokenUsage(record));

        if (persistTransports) {
            fidoRegisteredCredentialBuilder
                    .transports(stringToTransports(record.get(FIDO_CREDENTIAL.TRANSPORTS)));
        } else {
            fidoRegisteredCredentialBuilder.transports(Collections.emptySet());
        }

        return fidoRegisteredCredentialBuilder.build();
    }

    /**
     * Each call fetches a context through the supplier, so separate calls may use different
     * contexts.
     */
    private DSLContext db() {
        return jooqDslProvider.get();
    }
}
