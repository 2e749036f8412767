/*
 * Rewrites or removes the FIDO_USER rows of one IAM user when that user's ID changes or the user
 * is deleted elsewhere, limited to the configured tenant. Each public operation gets a fresh
 * DSLContext from the provider and runs one jOOQ statement inside jooqTransaction. Any exception
 * is turned into a FailureException that names the affected user. The update and delete helpers
 * use the same two conditions, IAM user ID and tenant, so for a given user both statements touch
 * the same set of rows.
 */
package com.taldezo.iam.factor.infrastructure.repository.fido;

import static com.taldezo.iam.database.infrastructure.JooqTransaction.jooqTransaction;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.FidoUserTable.FIDO_USER;
import static com.taldezo.iam.factor.infrastructure.repository.fido.FidoJooqConfigFactory.createJooqConfig;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.core.infrastructure.db.JooqProvider;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.factor.application.configuration.fido.FidoRepositoryConfig;
import com.taldezo.iam.factor.domain.service.fido.FidoUserChangePersister;
import com.taldezo.iam.factor.domain.service.fido.UserIdChangeData;

import java.util.function.Supplier;

import lombok.NonNull;

import org.jooq.Condition;
import org.jooq.DSLContext;

/**
 * Executes FIDO operations as a response to user ID related events which occur in other services.
 */
public final class FidoUserChangePersisterImpl implements FidoUserChangePersister {

  /** <b>provider</b> provides A JOOQ {@link DSLContext}. */
  private final Supplier<DSLContext> provider;

  /** <b>tenantId</b> identifies the tenant for which the FIDO data should be stored. */
  private final TenantId tenantId;

  public FidoUserChangePersisterImpl(@NonNull final FidoRepositoryConfig repositoryConfig) {
    // The lambda rebuilds the JooqConfig from repositoryConfig and asks JooqProvider for a
    // DSLContext on every get(), rather than creating one context here and keeping it.
    provider =
        () -> JooqProvider.jooqProvider(createJooqConfig(repositoryConfig)).db();
    this.tenantId = TenantId.tenantId(repositoryConfig.getTenantId());
  }

  @Override
  public void updateAllByIamUserId(final UserIdChangeData userIdChangeData) {
    try {
      // Renames every row of this tenant whose IAM_USER_ID equals the old ID to the new ID. The
      // affected row count is ignored, so a user with no FIDO data is not an error.
      jooqTransaction(db()).execute(db -> updateUserId(db, userIdChangeData));
    } catch (final Exception e) {
      throw new FailureException(
          String.format(
              "Error updating IAM user ID from '%s' to '%s' in table %s",
              userIdChangeData.getOldUserId(),
              userIdChangeData.getNewUserId(),
              FIDO_USER.getName()),
          e);
    }
  }

  @Override
  public void deleteAllByIamUserId(final UserId userId) {
    try {
      jooqTransaction(db()).execute(db -> deleteByUserId(db, userId));
    } catch (final Exception e) {
      // This message embeds the cause's own message and also chains the cause, so both appear in
      // logs.
      throw new FailureException(
          String.format(
              "Error deleting the FIDO account and registered credentials of user '%s': %s",
              userId.getValue(), e.getMessage()),
          e);
    }
  }

  private void deleteByUserId(final DSLContext db, final UserId userId) {
    // Removes all FIDO_USER rows of this user in this tenant. The count is not checked, so
    // deleting a user without FIDO rows completes silently.
    db.deleteFrom(FIDO_USER)
        .where(userIdMatches(userId))
        .and(fidoUserTenantMatches())
        .execute();
  }

  private void updateUserId(final DSLContext db, final UserIdChangeData userIdChangeData) {
    db.update(FIDO_USER)
        .set(FIDO_USER.IAM_USER_ID, userIdChangeData.getNewUserId().getValue())
        .where(userIdMatches(userIdChangeData.getOldUserId()))
        .and(fidoUserTenantMatches())
        .execute();
  }

  private static Condition userIdMatches(final UserId username) {
    return FIDO_USER.IAM_USER_ID.eq(username.getValue());
  }

  /**
   * Without this filter, a user ID that exists in several tenants would be renamed or deleted in
   * every one of them.
   */
  private Condition fidoUserTenantMatches() {
    return FIDO_USER.TENANT_ID.eq(tenantId.tenantId());
  }

  private DSLContext db() {
    return provider.get();
  }
}
