/*
 * Stores and queries verifiable-credential rows in one table through jOOQ, keyed by credential ID,
 * user ID and tenant ID. Each operation logs a debug line, then runs its statement inside
 * Exceptions.wrapException, whose second lambda builds the FailureException reported on failure.
 * The JooqConfig provider is read anew on every db() and tenantId() call. Every read, delete and
 * update is filtered on that config's tenant, and every insert is stamped with it, so rows of
 * other tenants are neither seen nor changed. Only save runs inside an explicit transaction.
 */
package com.taldezo.iam.ssi.infrastructure.repository;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.exception.Exceptions;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.infrastructure.db.JooqProvider;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.ssi.domain.model.vc.VerifiableCredential;
import com.taldezo.iam.ssi.domain.model.vc.VerifiableCredentialRepository;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Set;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Record;

import static com.taldezo.iam.base.api.domain.model.user.UserId.userId;
import static com.taldezo.iam.base.misc.exception.Exceptions.wrapException;
import static com.taldezo.iam.database.infrastructure.JooqTransaction.jooqTransaction;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.VerifiableCredentialTable.VERIFIABLE_CREDENTIAL;
import static com.taldezo.iam.ssi.domain.model.vc.VerifiableCredentialId.verifiableCredentialId;
import static java.lang.String.format;

/**
 * JOOQ implementation of the {@link VerifiableCredentialRepository}.
 */
public class JooqVerifiableCredentialRepository implements VerifiableCredentialRepository {

   private static final ELogger LOG = ELoggerFactory.getLogger(JooqVerifiableCredentialRepository.class);

   /**
    * Resolved lazily, so tenant and connection come from whichever JooqConfig the provider yields
    * at call time.
    */
   private final Provider<JooqConfig> jooqConfig;

   @Inject
   public JooqVerifiableCredentialRepository(Provider<JooqConfig> jooqConfig) {
      this.jooqConfig = jooqConfig;
   }

   @Override
   public void save(VerifiableCredential vc) {
      LOG.debug(format("Saving VC %s for user %s.", LogUtil.logSafeQuote(vc.credentialId()), LogUtil.logSafeQuote(vc.userId())));
      // The insert runs in a transaction opened on db() and uses the DSLContext handed to the
      // callback. The cast selects the wrapException form that takes an Executable lambda.
      Exceptions.wrapException(
         (Exceptions.Executable) () -> jooqTransaction(db()).execute(db -> save(db, vc)),
         e -> new FailureException(
            format("Failed to save VC %s for user %s.", LogUtil.logSafeQuote(vc.credentialId()), LogUtil.logSafeQuote(vc.userId())), e));
   }

   @Override
   public Set<VerifiableCredential> findByUserId(UserId userId) {
      LOG.debug(format("Finding VCs by user ID %s", LogUtil.logSafeQuote(userId)));
      // Set.copyOf merges VCs that are equal and yields an unmodifiable set. A user with no rows
      // gets an empty set.
      return Set.copyOf(Exceptions.wrapException(
         () -> findByUserIdInternal(userId),
         e -> new FailureException(format("Failed to find VCs by user ID %s", LogUtil.logSafeQuote(userId)), e)));
   }

   @Override
   public void deleteByUserId(UserId user) {
      LOG.debug(format("Deleting VCs by user ID %s", LogUtil.logSafeQuote(user)));
      // Removes every row of this user in the current tenant. A user with no rows leaves the table
      // unchanged.
      Exceptions.wrapException(
         () -> db().deleteFrom(VERIFIABLE_CREDENTIAL)
            .where(userIdEquals(user))
            .and(tenantMatches())
            .execute(),
         e -> new FailureException(format("Failed to delete VCs by user ID %s", LogUtil.logSafeQuote(user)), e));
   }

   @Override
   public void updateUserName(String originalName, String newName) {
      LOG.debug(format("Updating user name from %s to %s", LogUtil.logSafeQuote(originalName), LogUtil.logSafeQuote(newName)));
      // Rewrites USER_ID on every row holding originalName in the current tenant. For example,
      // rows for 'alice' become 'alice2', while 'alice' rows in other tenants stay as they are.
      wrapException(
         () -> db().update(VERIFIABLE_CREDENTIAL)
            .set(VERIFIABLE_CREDENTIAL.USER_ID, newName)
            .where(VERIFIABLE_CREDENTIAL.USER_ID.eq(originalName))
            .and(tenantMatches())
            .execute(),
         e -> new FailureException(format("Failed to update user name from %s to %s",
            LogUtil.logSafeQuote(originalName), LogUtil.logSafeQuote(newName)), e));
   }

   private List<VerifiableCredential> findByUserIdInternal(UserId userId) {
      return db().select()
         .from(VERIFIABLE_CREDENTIAL)
         .where(userIdEquals(userId))
         .and(tenantMatches())
         .fetch(this::toVc);
   }

   /**
    * Builds the domain object from the credential and user columns only. The tenant column is not
    * carried over.
    */
   private VerifiableCredential toVc(Record record) {
      return new VerifiableCredential(
         verifiableCredentialId(record.get(VERIFIABLE_CREDENTIAL.CREDENTIAL_ID)),
         userId(record.get(VERIFIABLE_CREDENTIAL.USER_ID))
      );
   }

   private static Condition userIdEquals(UserId userId) {
      return VERIFIABLE_CREDENTIAL.USER_ID.eq(userId.getValue());
   }

   private Condition tenantMatches() {
      return VERIFIABLE_CREDENTIAL.TENANT_ID.eq(tenantId());
   }

   /**
    * Uses the transaction's DSLContext rather than db(), and stamps the current tenant so later
    * tenant-filtered reads find the row.
    */
   private void save(DSLContext db, VerifiableCredential vc) {
      db.insertInto(VERIFIABLE_CREDENTIAL)
         .set(VERIFIABLE_CREDENTIAL.CREDENTIAL_ID, vc.credentialId().value())
         .set(VERIFIABLE_CREDENTIAL.USER_ID, vc.userId().getValue())
         .set(VERIFIABLE_CREDENTIAL.TENANT_ID, tenantId())
         .execute();
   }

   private String tenantId() {
      return jooqConfig.get().tenantId().tenantId();
   }

   private DSLContext db() {
      return JooqProvider.jooqProvider(jooqConfig.get()).db();
   }

}
