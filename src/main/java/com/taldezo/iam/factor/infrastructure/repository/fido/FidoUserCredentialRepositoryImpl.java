/*
 * Reads and changes FIDO credentials joined with their owning FIDO user, scoped to one tenant and
 * one IAM user. Reads select the column set from SharedFidoQueries, with or without TRANSPORTS
 * depending on persistTransports. mapUserCredential turns each joined row into a
 * FidoUserCredential, rebuilding the attestation object and the token usage. update writes only
 * the locked flag and the display name, then reads the row back in the same transaction; delete
 * reports whether exactly one credential was removed. Every query joins FIDO_USER and filters on
 * both tenant and IAM user, so a credential ID alone never reaches a row of another user or
 * tenant.
 */
package com.taldezo.iam.factor.infrastructure.repository.fido;

import static com.taldezo.iam.base.api.domain.model.user.UserId.userId;
import static com.taldezo.iam.base.infrastructure.db.DbBooleanConverter.booleanToByte;
import static com.taldezo.iam.base.infrastructure.db.DbBooleanConverter.byteToBoolean;
import static com.taldezo.iam.core.infrastructure.db.JooqProvider.jooqProvider;
import static com.taldezo.iam.database.infrastructure.JooqTransaction.jooqTransaction;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.FidoCredentialTable.FIDO_CREDENTIAL;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.FidoUserTable.FIDO_USER;
import static com.taldezo.iam.factor.domain.model.fido.FidoCredentialDisplayName.credentialDisplayName;
import static com.taldezo.iam.factor.domain.model.fido.FidoCredentialName.credentialName;
import static com.taldezo.iam.factor.domain.model.fido.FidoPasswordlessCapability.fromBoolean;
import static com.taldezo.iam.factor.infrastructure.repository.fido.SharedFidoQueries.extractTokenUsage;
import static com.taldezo.iam.factor.infrastructure.repository.fido.SharedFidoQueries.fidoCredentialIdEquals;
import static com.taldezo.iam.factor.infrastructure.repository.fido.SharedFidoQueries.fidoUserCredentialAvailableFields;
import static com.taldezo.iam.factor.infrastructure.repository.fido.SharedFidoQueries.iamUserIdEquals;
import static com.taldezo.iam.fido.api.domain.model.FidoCredentialId.credentialId;
import static com.taldezo.iam.fido.api.domain.model.FidoPublicKeyCredentialId.publicKeyCredentialId;
import static com.taldezo.iam.fido.api.domain.model.FidoRelyingPartyId.relyingPartyId;
import static org.jooq.impl.DSL.select;

import com.taldezo.iam.base.api.domain.model.exception.EntityNotFoundException;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.infrastructure.db.DbInstantConverter;
import com.taldezo.iam.base.infrastructure.db.DbUtils;
import com.taldezo.iam.base.misc.exception.Exceptions;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.factor.domain.model.fido.FidoUserCredential;
import com.taldezo.iam.factor.domain.model.fido.FidoUserCredentialFactory;
import com.taldezo.iam.factor.domain.model.fido.FidoUserCredentialRepository;
import com.taldezo.iam.factor.domain.model.fido.registration.FidoAttestationObject;
import com.taldezo.iam.factor.domain.model.fido.registration.FidoExistingAttestationObjectFactory;
import com.taldezo.iam.fido.api.domain.model.FidoCredentialId;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.NonNull;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Record;
import org.jooq.SelectConditionStep;

public class FidoUserCredentialRepositoryImpl implements FidoUserCredentialRepository {
  /** <b>jooqDslProvider</b> this object provides the database connection. */
  @NonNull private final Supplier<DSLContext> jooqDslProvider;

  /** <b>tenantId</b> identifies the tenant for which the FIDO data should be stored. */
  @NonNull private final TenantId tenantId;

  private final FidoUserCredentialFactory factory;
  private final FidoExistingAttestationObjectFactory attestationObjectFactory;
  /**
   * Fixed at construction; it decides whether TRANSPORTS is part of every select this repository
   * issues.
   */
  private final boolean persistTransports;

  @Inject
  public FidoUserCredentialRepositoryImpl(
      final FidoRepositorySettings settings,
      final FidoUserCredentialFactory userCredentialFactory,
      final FidoExistingAttestationObjectFactory attestationObjectFactory) {
    // Each db() call asks JooqProvider for a DSLContext built from the settings' JooqConfig; this
    // class does not hold on to a context.
    jooqDslProvider = () -> jooqProvider(settings.jooqConfig()).db();
    // The tenant is taken from the same JooqConfig that builds the connection, so the query filter
    // and the connection refer to one tenant.
    this.tenantId = settings.jooqConfig().tenantId();
    this.factory = userCredentialFactory;
    this.attestationObjectFactory = attestationObjectFactory;
    this.persistTransports = settings.persistTransports();
  }

  @Override
  public Optional<FidoUserCredential> findById(
      final FidoCredentialId credentialId, final UserId userId) {
    // A missing credential is not a failure and yields an empty Optional. Any thrown error is
    // replaced by a FailureException that names both IDs.
    return Exceptions.wrapException(
        () -> findByIdInternal(db(), credentialId, userId),
        e ->
            new FailureException(
                String.format(
                    "Error finding FIDO credential with id '%s' for user with id '%s'",
                    credentialId, userId)));
  }

  private Optional<FidoUserCredential> findByIdInternal(
      final DSLContext db, final FidoCredentialId id, final UserId userId) {
    // The tenant check sits in the join condition, and the credential and user IDs sit in the
    // where clause. All three must hold, so the credential of another user or tenant gives an
    // empty result, as does zero rows.
    return db.select(fidoUserCredentialAvailableFields(persistTransports))
        .from(FIDO_CREDENTIAL)
        .join(FIDO_USER)
        .on(FIDO_USER.PK.eq(FIDO_CREDENTIAL.FIDO_USER_PK))
        .and(fidoUserTenantMatches())
        .where(fidoCredentialIdEquals(id))
        .and(iamUserIdEquals(userId))
        .fetchOptional(this::mapUserCredential);
  }

  /**
   * Expects a record from a select that includes the columns of fidoUserCredentialAvailableFields.
   * ATTESTATION_OBJECT goes through the attestation factory, the byte columns RESIDENT_REQUESTED
   * and LOCKED become booleans through byteToBoolean, and the usage columns go through
   * extractTokenUsage.
   */
  private FidoUserCredential mapUserCredential(final Record record) {
    final FidoAttestationObject attestationObject =
        attestationObjectFactory.existingAttestationObject(
            record.get(FIDO_CREDENTIAL.ATTESTATION_OBJECT));
    return factory.create(
        credentialId(record.get(FIDO_CREDENTIAL.ID)),
        userId(record.get(FIDO_USER.IAM_USER_ID)),
        credentialName(record.get(FIDO_CREDENTIAL.NAME)),
        credentialDisplayName(record.get(FIDO_CREDENTIAL.DISPLAY_NAME)),
        relyingPartyId(record.get(FIDO_USER.RELYING_PARTY_ID)),
        publicKeyCredentialId(record.get(FIDO_CREDENTIAL.PUBLIC_KEY_CREDENTIAL_ID)),
        attestationObject,
        fromBoolean(byteToBoolean(record.get(FIDO_CREDENTIAL.RESIDENT_REQUESTED))),
        DbInstantConverter.toInstant(record.get(FIDO_CREDENTIAL.REGISTERED_AT)),
        extractTokenUsage(record),
        byteToBoolean(record.get(FIDO_CREDENTIAL.LOCKED)));
  }

  @Override
  public List<FidoUserCredential> findBy(final UserId userId) {
    // Returns every credential of the user in this tenant, or an empty list if there are none.
    // Unlike update and delete, this read runs without jooqTransaction, on its own db() context.
    return Exceptions.wrapException(
        () -> findCredentialsForUserId(userId).fetch(this::mapUserCredential),
        e ->
            new FailureException(
                String.format("Error finding FIDO credentials for user " + "'%s'", userId), e));
  }

  /**
   * Returns the query without running it, so the caller chooses how to fetch and map the rows.
   */
  private SelectConditionStep<Record> findCredentialsForUserId(final UserId userId) {
    return db().select(fidoUserCredentialAvailableFields(persistTransports))
        .from(FIDO_CREDENTIAL)
        .join(FIDO_USER)
        .on(FIDO_USER.PK.eq(FIDO_CREDENTIAL.FIDO_USER_PK))
        .and(fidoUserTenantMatches())
        .where(iamUserIdEquals(userId));
  }

  /**
   * Apply the given user credential entity to the storage.
   *
   * @param credential The credential to update. The ID is used to identify the credential to apply
   *     the changes to.
   * @return The credential as it is after the update was performed therein
   */
  @Override
  public FidoUserCredential update(final FidoUserCredential credential) {
    try {
      // One transaction covers both the write and the read-back, so the returned credential shows
      // the row as it stands after the update.
      return jooqTransaction(db())
          .executeAndReturn(
              db -> {
                // The affected row count and a prepared not-found exception for this credential ID
                // are handed to DbUtils. The count is 0 when no credential of this user and tenant
                // has that ID.
                DbUtils.assertExactlyOneRecordAffectedOrElseHandleExceptions(
                    updateFidoUserCredential(db, credential),
                    credentialNotFoundException(credential.getId()));
                // Re-reads through the transaction's own context using the credential and user
                // IDs. If the re-read finds nothing, a FailureException is thrown.
                return findByIdInternal(db, credential.getId(), credential.getUserId())
                    .orElseThrow(
                        () ->
                            new FailureException(
                                String.format(
                                    "Could not read back FIDO credential with ID '%s' for user with ID '%s",
                                    credential.getId(), credential.getUserId())));
              });
    } catch (final EntityNotFoundException e) {
      // Not-found errors pass through unchanged, so callers can tell a missing credential from
      // other failures. Every other exception, including the read-back FailureException, is
      // wrapped again.
      throw e;
    } catch (final Exception e) {
      throw new FailureException(
          String.format("Error while updating FIDO credential with ID '%s'", credential), e);
    }
  }

  /**
   * Only LOCKED and DISPLAY_NAME are written; the other fields of the credential object are not
   * persisted here. Ownership lives in FIDO_USER, so the join with the tenant and user filters is
   * placed in an IN subquery that selects the allowed credential IDs.
   */
  private int updateFidoUserCredential(
      final DSLContext db, final FidoUserCredential credential) {
    return db.update(FIDO_CREDENTIAL)
        .set(FIDO_CREDENTIAL.LOCKED, booleanToByte(credential.isLocked()))
        .set(FIDO_CREDENTIAL.DISPLAY_NAME, credential.getDisplayName().getName())
        .where(
            FIDO_CREDENTIAL.ID.in(
                select(FIDO_CREDENTIAL.ID)
                    .from(FIDO_CREDENTIAL)
                    .join(FIDO_USER)
                    .on(FIDO_USER.PK.eq(FIDO_CREDENTIAL.FIDO_USER_PK))
                    .and(fidoUserTenantMatches())
                    .where(iamUserIdEquals(credential.getUserId()))
                    .and(fidoCredentialIdEquals(credential.getId()))))
        .execute();
  }

  @Override
  public boolean delete(final FidoCredentialId credentialId, final UserId userId) {
    return Exceptions.wrapException(
        () ->
            jooqTransaction(db())
                .executeAndReturn(
                    db -> {
                      // Uses the same ownership-scoped subquery as updateFidoUserCredential, so a
                      // credential ID that belongs to another user or tenant deletes nothing.
                      final int deletedRecords =
                          db.deleteFrom(FIDO_CREDENTIAL)
                              .where(
                                  FIDO_CREDENTIAL.ID.in(
                                      select(FIDO_CREDENTIAL.ID)
                                          .from(FIDO_CREDENTIAL)
                                          .join(FIDO_USER)
                                          .on(FIDO_USER.PK.eq(FIDO_CREDENTIAL.FIDO_USER_PK))
                                          .and(fidoUserTenantMatches())
                                          .where(iamUserIdEquals(userId))
                                          .and(fidoCredentialIdEquals(credentialId))))
                              .execute();

                      // Maps the deleted row count to the result: 0 rows returns false, 1 row
                      // returns true, and any larger count, such as 2, falls through to the
                      // FailureException below.
                      if (deletedRecords == 0) {
                        return false;
                      } else if (deletedRecords == 1) {
                        return true;
                      }

                      throw new FailureException(
                          String.format(
                              "Unexpected number of affected records while deleting credential: %s",
                              deletedRecords));
                    }),
        e ->
            new FailureException(
                String.format(
                    "Error while deleting FIDO credential with ID '%s' for user ID '%s",
                    credentialId, userId),
                e));
  }

  /**
   * The message names the tenant as well as the ID, because the lookup is tenant-scoped.
   */
  private EntityNotFoundException credentialNotFoundException(final FidoCredentialId id) {
    return new EntityNotFoundException(
        String.format("Credential with ID '%s' not found for tenant '%s'", id, this.tenantId));
  }

  /**
   * Applied in the FIDO_USER join of every query in this class.
   */
  private Condition fidoUserTenantMatches() {
    return FIDO_USER.TENANT_ID.eq(tenantId.tenantId());
  }

  private DSLContext db() {
    return jooqDslProvider.get();
  }
}
