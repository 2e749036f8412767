/*
 * Holds jOOQ building blocks shared by the FIDO repositories. These are conditions on the IAM user
 * ID and the credential ID, the column list for credential selects, and mappers from records to
 * TokenUsage and FidoUserPrincipal. The conditions compare the raw string values of the domain
 * IDs. The mappers expect records whose select included the columns they read. All members are
 * static, and the constructor refuses instantiation.
 */
package com.taldezo.iam.factor.infrastructure.repository.fido;

import static com.taldezo.iam.base.api.domain.model.user.UserId.userId;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.FidoCredentialTable.FIDO_CREDENTIAL;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.FidoUserTable.FIDO_USER;
import static com.taldezo.iam.factor.domain.model.fido.user.FidoUserHandle.userHandleFromBase64Url;
import static com.taldezo.iam.factor.domain.model.fido.user.FidoUserPrincipal.fidoUser;
import static com.taldezo.iam.fido.api.domain.model.FidoRelyingPartyId.relyingPartyId;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.infrastructure.db.DbInstantConverter;
import com.taldezo.iam.core.domain.model.token.TokenUsage;
import com.taldezo.iam.factor.domain.model.fido.user.FidoUserPrincipal;
import com.taldezo.iam.fido.api.domain.model.FidoCredentialId;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.jooq.Condition;
import org.jooq.Record;
import org.jooq.SelectFieldOrAsterisk;

public final class SharedFidoQueries {

  /**
   * Compares FIDO_USER.IAM_USER_ID with the user ID's raw value, so any query using this condition
   * must include FIDO_USER.
   */
  public static Condition iamUserIdEquals(final UserId userId) {
    return FIDO_USER.IAM_USER_ID.eq(userId.getValue());
  }

  /** Extracts a {@link TokenUsage} from an incoming database record. */
  public static TokenUsage extractTokenUsage(final Record record) {
    // A null FIRST_USED_AT or LAST_USED_AT becomes a null date through the Optional chain; a
    // credential that was never used has both dates null. TOTAL_USAGES is passed on as read.
    return TokenUsage.builder()
        .firstUsageDate(
            DbInstantConverter.toInstant(
                    Optional.ofNullable(record.get(FIDO_CREDENTIAL.FIRST_USED_AT)))
                .map(java.util.Date::from)
                .orElse(null))
        .mostRecentUsageDate(
            DbInstantConverter.toInstant(
                    Optional.ofNullable(record.get(FIDO_CREDENTIAL.LAST_USED_AT)))
                .map(java.util.Date::from)
                .orElse(null))
        .totalUsages(record.get(FIDO_CREDENTIAL.TOTAL_USAGES))
        .build();
  }

  /**
   * Compares FIDO_CREDENTIAL.ID with id.asString(). It adds no tenant or user restriction, so
   * callers combine it with iamUserIdEquals and a tenant condition.
   */
  public static Condition fidoCredentialIdEquals(final FidoCredentialId id) {
    return FIDO_CREDENTIAL.ID.eq(id.asString());
  }

  @Nonnull
  public static FidoUserPrincipal mapFidoUserRecord(final Record record) {
    // Builds a principal from three FIDO_USER columns, parsing the user handle from its stored
    // base64url text. The record must therefore contain RELYING_PARTY_ID, IAM_USER_ID and
    // USER_HANDLE.
    return fidoUser(
        relyingPartyId(record.get(FIDO_USER.RELYING_PARTY_ID)),
        userId(record.get(FIDO_USER.IAM_USER_ID)),
        userHandleFromBase64Url(record.get(FIDO_USER.USER_HANDLE)));
  }

  private SharedFidoQueries() {
    // Throws even when reached through reflection, so no instance can ever exist.
    throw new AssertionError();
  }

  /**
   * Fields to include in each select query of a FIDO user credential. {@code TRANSPORTS} is only
   * included when transport persistence is enabled.
   */
  public static Collection<? extends SelectFieldOrAsterisk> fidoUserCredentialAvailableFields(
      final boolean persistTransports) {
    // The two lists match field for field up to LOCKED. Enabling transport persistence adds
    // TRANSPORTS as a 21st column, against 20 otherwise.
    if (persistTransports) {
      return List.of(
          FIDO_USER.PK,
          FIDO_USER.IAM_USER_ID,
          FIDO_USER.USER_HANDLE,
          FIDO_USER.RELYING_PARTY_ID,
          FIDO_USER.TENANT_ID,
          FIDO_CREDENTIAL.ID,
          FIDO_CREDENTIAL.FIDO_USER_PK,
          FIDO_CREDENTIAL.NAME,
          FIDO_CREDENTIAL.DISPLAY_NAME,
          FIDO_CREDENTIAL.PUBLIC_KEY_CREDENTIAL_ID,
          FIDO_CREDENTIAL.PUBLIC_KEY_CREDENTIAL_ID_HASH,
          FIDO_CREDENTIAL.PUBLIC_KEY,
          FIDO_CREDENTIAL.SIGNATURE_COUNTER,
          FIDO_CREDENTIAL.RESIDENT_REQUESTED,
          FIDO_CREDENTIAL.ATTESTATION_OBJECT,
          FIDO_CREDENTIAL.REGISTERED_AT,
          FIDO_CREDENTIAL.FIRST_USED_AT,
          FIDO_CREDENTIAL.LAST_USED_AT,
          FIDO_CREDENTIAL.TOTAL_USAGES,
          FIDO_CREDENTIAL.LOCKED,
          FIDO_CREDENTIAL.TRANSPORTS);
    }
    // Without transport persistence the select ends at LOCKED, and TRANSPORTS is never read.
    return List.of(
        FIDO_USER.PK,
        FIDO_USER.IAM_USER_ID,
        FIDO_USER.USER_HANDLE,
        FIDO_USER.RELYING_PARTY_ID,
        FIDO_USER.TENANT_ID,
        FIDO_CREDENTIAL.ID,
        FIDO_CREDENTIAL.FIDO_USER_PK,
        FIDO_CREDENTIAL.NAME,
        FIDO_CREDENTIAL.DISPLAY_NAME,
        FIDO_CREDENTIAL.PUBLIC_KEY_CREDENTIAL_ID,
        FIDO_CREDENTIAL.PUBLIC_KEY_CREDENTIAL_ID_HASH,
        FIDO_CREDENTIAL.PUBLIC_KEY,
        FIDO_CREDENTIAL.SIGNATURE_COUNTER,
        FIDO_CREDENTIAL.RESIDENT_REQUESTED,
        FIDO_CREDENTIAL.ATTESTATION_OBJECT,
        FIDO_CREDENTIAL.REGISTERED_AT,
        FIDO_CREDENTIAL.FIRST_USED_AT,
        FIDO_CREDENTIAL.LAST_USED_AT,
        FIDO_CREDENTIAL.TOTAL_USAGES,
        FIDO_CREDENTIAL.LOCKED);
  }
}
