/*
 * Records accepted client assertion identifiers (jti) with their expiry for the current tenant,
 * and answers whether an identifier has already been recorded. insert writes one row holding the
 * jti, the expiry as nanoseconds since the epoch and the tenant id. contains reads that row inside
 * a transaction; if the row has expired it is deleted in the same transaction and reported as
 * absent. Database errors in either path are rethrown as FailureException, with the quoted id and
 * the cause message. Both injected providers are resolved through get() at the moment they are
 * used, not at construction.
 */
package com.taldezo.iam.oauth2.infrastructure.repository;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.records.Oauth2AcceptedClientAssertionsRecord;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.OAuth2AcceptedClientAssertion;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.OAuth2AcceptedClientAssertionId;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.OAuth2AcceptedClientAssertionRepository;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

import org.jooq.DSLContext;

import static com.taldezo.iam.base.infrastructure.db.DbInstantConverter.toInstant;
import static com.taldezo.iam.base.infrastructure.db.DbInstantConverter.toNanoSecondsSinceEpoch;
import static com.taldezo.iam.base.misc.exception.Exceptions.wrapException;
import static com.taldezo.iam.core.infrastructure.db.JooqProvider.jooqProvider;
import static com.taldezo.iam.database.infrastructure.JooqTransaction.jooqTransaction;
import static com.taldezo.iam.database.infrastructure.generated.schema.Tables.OAUTH2_ACCEPTED_CLIENT_ASSERTIONS;

/**
 * {@link OAuth2AcceptedClientAssertionRepository} implementation using jOOQ.
 */
public class OAuth2AcceptedClientAssertionRepositoryImpl implements OAuth2AcceptedClientAssertionRepository {

	private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2AcceptedClientAssertionRepositoryImpl.class);

	/**
	 * Resolved again on every db() and tenantId() call, so each query uses the configuration and
	 * tenant current at that moment.
	 */
	private final Provider<JooqConfig> jooqConfig;
	private final Provider<TimeProvider> timeProvider;

	@Inject
	public OAuth2AcceptedClientAssertionRepositoryImpl(
			Provider<JooqConfig> jooqConfig,
			Provider<TimeProvider> timeProvider) {
		this.jooqConfig = jooqConfig;
		this.timeProvider = timeProvider;
	}

	@Override
	public void insert(OAuth2AcceptedClientAssertion clientAssertion) {

		// Runs as its own transaction. The expiry is stored as nanoseconds since the epoch, and
		// mapAssertion converts it back when the row is read.
		wrapException(() -> jooqTransaction(db()).execute(transaction -> transaction.insertInto(OAUTH2_ACCEPTED_CLIENT_ASSERTIONS)
					.columns(
							OAUTH2_ACCEPTED_CLIENT_ASSERTIONS.JTI,
							OAUTH2_ACCEPTED_CLIENT_ASSERTIONS.EXPIRES_AT,
							OAUTH2_ACCEPTED_CLIENT_ASSERTIONS.TENANT_ID)
					.values(
							clientAssertion.getId().asString(),
							toNanoSecondsSinceEpoch(clientAssertion.getExpiresAt()),
							tenantId()
					).execute()),
				e -> new FailureException(
						String.format("Could not insert client assertion with id %s. Cause: %s", LogUtil.logSafeQuote(clientAssertion.getId().asString()), e.getMessage()),
						e));

		// Reached only when wrapException returns normally, so the id is logged only after the
		// insert statement has run without an exception.
		LOG.debug("Inserted client assertion id (jti) with ID: " + LogUtil.logSafeQuote(clientAssertion.getId().asString()));

	}

	/**
	 * Scopes every insert, lookup and delete in this class, so an identical jti under another
	 * tenant is neither found nor removed.
	 */
	private String tenantId() {
		return jooqConfig.get().tenantId().tenantId();
	}

	@Override
	public boolean contains(OAuth2AcceptedClientAssertionId id) {

		// The read and the possible delete share one transaction, so an expired row is never left
		// behind after being reported as absent.
		return wrapException(() -> jooqTransaction(db()).executeAndReturn(transaction -> findAndRemoveIfExpired(id, transaction)),
				e -> new FailureException(
						String.format("Could not execute contains query for ID %s. Cause: %s", LogUtil.logSafeQuote(id.asString()), e.getMessage()),
						e));

	}

	private DSLContext db() {
		return jooqProvider(jooqConfig.get()).db();
	}

	/**
	 * Returns true only for a stored, unexpired assertion. With expiry 10:00:00 and now 10:00:01,
	 * isBefore is true, so the row is deleted and false is returned. When expiry equals now,
	 * isBefore is false and the result is true. A missing row gives false and issues no delete.
	 */
	private boolean findAndRemoveIfExpired(OAuth2AcceptedClientAssertionId id, DSLContext transaction) {
		Optional<OAuth2AcceptedClientAssertion> optionalClientAssertion = findById(transaction, id);

		if (optionalClientAssertion.isPresent() && optionalClientAssertion.get().getExpiresAt().isBefore(timeProvider.get().getCurrentInstant())) {
			removeAssertion(transaction, id);
			return false;
		}

		return optionalClientAssertion.isPresent();
	}

	/**
	 * Deletes by jti and tenant, matching the findById lookup.
	 */
	private void removeAssertion(DSLContext transaction, OAuth2AcceptedClientAssertionId id) {

		int numberExpired = transaction.deleteFrom(OAUTH2_ACCEPTED_CLIENT_ASSERTIONS)
				.where(
						OAUTH2_ACCEPTED_CLIENT_ASSERTIONS.JTI.eq(id.getId()),
						OAUTH2_ACCEPTED_CLIENT_ASSERTIONS.TENANT_ID.eq(tenantId())
				)
				.execute();

		// A count of zero means the row was already gone, and nothing is logged.
		if (numberExpired > 0) {
			LOG.debug(String.format("Removed expired OAuth2 client assertion: %s", LogUtil.logSafeQuote(id.asString())));
		}
	}

	/**
	 * Returns empty when no row matches; when several rows match, only the first fetched row is
	 * used.
	 */
	private Optional<OAuth2AcceptedClientAssertion> findById(DSLContext transaction, OAuth2AcceptedClientAssertionId id) {
		return transaction.selectFrom(OAUTH2_ACCEPTED_CLIENT_ASSERTIONS)
				.where(
						OAUTH2_ACCEPTED_CLIENT_ASSERTIONS.JTI.eq(id.getId()),
						OAUTH2_ACCEPTED_CLIENT_ASSERTIONS.TENANT_ID.eq(tenantId())
				)
				.fetch(this::mapAssertion)
				.stream()
				.findFirst();
	}

	/**
	 * Rebuilds the domain object from the stored jti and converts the nanosecond expiry back to an
	 * Instant.
	 */
	private OAuth2AcceptedClientAssertion mapAssertion(Oauth2AcceptedClientAssertionsRecord rec) {
		return new OAuth2AcceptedClientAssertion(OAuth2AcceptedClientAssertionId.clientAssertionId(rec.getJti()), toInstant(rec.getExpiresAt()));
	}

}
