/*
 * Deletes expired OAuth 2.0 data in size-limited batches and counts what is still waiting for
 * deletion. It covers OAuth2-typed tokens whose validity upper bound lies before a cutoff, pushed
 * authorization requests whose valid-until lies before the cutoff, accepted client assertions
 * expiring at or before it, and sessions that no OAuth2 token references. Each batch delete runs
 * in its own transaction and returns how many rows it removed, plus whether more may remain.
 * getOrphanSessionPks lists orphaned session keys, and removeOrphanedSessionsBatch deletes
 * whichever batch the supplied OrphanedSessionsProvider hands out. Every public method rethrows
 * failures as FailureException carrying the cause message.
 */
package com.taldezo.iam.oauth2.infrastructure.repository;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.core.misc.token.KnownTokenTypes;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.records.Oauth2AcceptedClientAssertionsRecord;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.records.Oauth2ParRequestRecord;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.records.TokenRecord;
import com.taldezo.iam.oauth2.domain.service.repository.OAuth2CleanupRepository;

import java.time.Instant;
import java.util.function.Supplier;

import org.jooq.DSLContext;
import org.jooq.DeleteConditionStep;
import org.jooq.DeleteReturningStep;

import static com.taldezo.iam.base.infrastructure.db.DbInstantConverter.toNanoSecondsSinceEpoch;
import static com.taldezo.iam.base.misc.exception.Exceptions.wrapException;
import static com.taldezo.iam.core.infrastructure.db.JooqProvider.jooqProvider;
import static com.taldezo.iam.database.infrastructure.JooqTransaction.jooqTransaction;
import static com.taldezo.iam.database.infrastructure.generated.schema.Tables.OAUTH2_ACCEPTED_CLIENT_ASSERTIONS;
import static com.taldezo.iam.database.infrastructure.generated.schema.Tables.OAUTH2_PAR_REQUEST;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.Oauth2SessionTable.OAUTH2_SESSION;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.TokenTable.TOKEN;
import static com.taldezo.iam.oauth2.infrastructure.repository.OAuth2SessionRepositoryFields.TOKEN_SESSION_ID;
import static java.util.Objects.requireNonNullElse;
import static org.jooq.impl.DSL.count;
import static org.jooq.impl.DSL.inline;
import static org.jooq.impl.DSL.field;

public final class OAuth2CleanupRepositoryImpl implements OAuth2CleanupRepository {

	/**
	 * Captures the config given to the constructor and builds a DSLContext through jooqProvider on
	 * each db() call.
	 */
	private final Supplier<DSLContext> provider;
	/**
	 * Read once at construction. It decides whether addLimit caps a delete with ROWNUM or with
	 * LIMIT.
	 */
	private final boolean oracleDatabase;

	public OAuth2CleanupRepositoryImpl(JooqConfig jooqConfig) {
		this.provider = () -> jooqProvider(jooqConfig).db();
		this.oracleDatabase = jooqConfig.isOracleDatabase();
	}

	@Override
	public RemovalResult removeExpiredTokensBatch(int batchSize, Instant expiredAt) {
		// Each batch commits separately, so rows removed by earlier batches stay removed if a
		// later batch fails.
		return wrapException(
				() -> jooqTransaction(db())
						.executeAndReturn(tx -> removeExpiredOAuth2Tokens(tx, batchSize, expiredAt)),
				e -> new FailureException(String.format("Error deleting expired OAuth 2.0 tokens: %s", e.getMessage()), e));
	}

	@Override
	public TokensToCleanupCounts getNumberOfTokensToDelete(Instant expiredAt) {
		// Count queries run on db() directly, not inside jooqTransaction.
		return wrapException(
				() -> fetchNumberOfTokensToDelete(db(), expiredAt),
				e -> new FailureException(String.format("Error getting number of expired OAuth 2.0 tokens: %s", e.getMessage()), e));
	}

	@Override
	public RemovalResult removeExpiredPushedAuthorizationRequestsBatch(int batchSize, Instant expiredAt) {
		return wrapException(
				() -> jooqTransaction(db())
						.executeAndReturn(tx -> removeExpiredPushedAuthorizationRequests(tx, batchSize, expiredAt)),
				e -> new FailureException(String.format("Error deleting expired OAuth 2.0 Pushed Authorization Requests: %s",
						e.getMessage()), e));
	}

	@Override
	public int getNumberOfPushedAuthorizationRequestsToDelete(Instant expiredAt) {
		return wrapException(
				() -> fetchNumberOfPushedAuthorizationRequestsToDelete(db(), expiredAt),
				e -> new FailureException(String.format("Error getting number of expired OAuth 2.0 Pushed Authorization Requests: %s",
						e.getMessage()), e));
	}

	@Override
	public RemovalResult removeExpiredAcceptedClientAssertionsBatch(int batchSize, Instant expiredAt) {
		return wrapException(
				() -> jooqTransaction(db())
						.executeAndReturn(tx -> removeExpiredAcceptedClientAssertions(tx, batchSize, expiredAt)),
				e -> new FailureException(String.format("Error deleting expired OAuth 2.0 accepted client assertions: %s",
						e.getMessage()), e));
	}

	@Override
	public int getNumberOfAcceptedClientAssertionsToDelete(Instant expiredAt) {
		return wrapException(
				() -> fetchNumberOfAcceptedClientAssertionsToDelete(db(), expiredAt),
				e -> new FailureException(
						String.format("Error getting number of expired OAuth 2.0 accepted client assertions: %s",
								e.getMessage()), e));
	}

	@Override
	public RemovalResult removeOrphanedSessionsBatch(OrphanedSessionsProvider orphanedSessionsProvider) {
		// The provider supplies both the keys to delete and the more-remaining flag for the
		// result.
		return wrapException(
				() -> jooqTransaction(db())
						.executeAndReturn(tx -> removeOrphanedOAuth2Sessions(tx, orphanedSessionsProvider)),
				e -> new FailureException(String.format("Error deleting expired OAuth 2.0 sessions: %s", e.getMessage()), e));
	}

	@Override
	public Long[] getOrphanSessionPks() {
		return wrapException(
				() -> jooqTransaction(db())
						.executeAndReturn(OAuth2CleanupRepositoryImpl::fetchAllOrphanedSessionIds),
				e -> new FailureException(String.format("Error fetching orphaned OAuth 2.0 sessions: %s", e.getMessage()), e));
	}

	/**
	 * A left join with a TOKEN.TOKEN_ID null filter keeps sessions that have no matching token.
	 * The token-type test sits in the ON clause, so a session referenced only by tokens of other
	 * types still counts as orphaned. inline writes the type id as a literal, not a bind value.
	 * The result is capped at 1,000,000 keys, so any further orphans need another call.
	 */
	private static Long[] fetchAllOrphanedSessionIds(DSLContext tx) {
		return tx.
				select(OAUTH2_SESSION.PK)
				.from(OAUTH2_SESSION)
				.leftJoin(TOKEN)
				.on(
						TOKEN.TYPE.eq(inline(KnownTokenTypes.OAUTH2.getId()))
								.and(TOKEN_SESSION_ID.eq(OAUTH2_SESSION.ID)))
				.where(TOKEN.TOKEN_ID.isNull())
				.limit(1_000_000)
				.fetchArray(OAUTH2_SESSION.PK);
	}

	/**
	 * requireNonNullElse turns a null count into 0. The comparison is strict, so a token whose
	 * upper bound equals the cutoff is neither counted nor deleted.
	 */
	private TokensToCleanupCounts fetchNumberOfTokensToDelete(DSLContext tx, Instant expiredAt) {
		return TokensToCleanupCounts.genericTokens(
				requireNonNullElse(
						tx.selectCount()
								.from(TOKEN)
								.where(
										TOKEN.TYPE.eq(inline(KnownTokenTypes.OAUTH2.getId())),
										TOKEN.VALIDITY_RANGE_UPPER.lessThan(toNanoSecondsSinceEpoch(expiredAt))
								)
								.fetchOne(count()), 0
				));

	}

	/**
	 * Uses the same strict before-cutoff condition as removeExpiredPushedAuthorizationRequests, so
	 * the count matches what the deletes can remove.
	 */
	private int fetchNumberOfPushedAuthorizationRequestsToDelete(DSLContext tx, Instant expiredAt) {
		return requireNonNullElse(
				tx.selectCount()
						.from(OAUTH2_PAR_REQUEST)
						.where(OAUTH2_PAR_REQUEST.VALID_UNTIL.lessThan(toNanoSecondsSinceEpoch(expiredAt)))
						.fetchOne(count()), 0
		);
	}

	/**
	 * Unlike tokens and pushed requests, this uses lessOrEqual, so an assertion expiring exactly
	 * at the cutoff is counted. This matches removeExpiredAcceptedClientAssertions.
	 */
	private int fetchNumberOfAcceptedClientAssertionsToDelete(DSLContext tx, Instant expiredAt) {
		return requireNonNullElse(
				tx.selectCount()
						.from(OAUTH2_ACCEPTED_CLIENT_ASSERTIONS)
						.where(OAUTH2_ACCEPTED_CLIENT_ASSERTIONS.EXPIRES_AT.lessOrEqual(toNanoSecondsSinceEpoch(expiredAt)))
						.fetchOne(count()), 0
		);
	}

	private RemovalResult removeExpiredOAuth2Tokens(DSLContext tx, int batchSize, Instant expiredAt) {
		DeleteConditionStep<TokenRecord> query = tx.deleteFrom(TOKEN)
				.where(
						TOKEN.TYPE.eq(inline(KnownTokenTypes.OAUTH2.getId())),
						TOKEN.VALIDITY_RANGE_UPPER.lessThan(toNanoSecondsSinceEpoch(expiredAt))
				);
		// More-remaining is judged by a full batch. With batchSize 500, deleting 500 gives true
		// and deleting 320 gives false. If exactly 500 rows were left, the next call deletes 0 and
		// reports false.
		int deleted = addLimit(query, batchSize, tx).execute();
		return new RemovalResult(deleted, batchSize == deleted);
	}

	private RemovalResult removeExpiredPushedAuthorizationRequests(DSLContext tx, int batchSize, Instant expiredAt) {
		DeleteConditionStep<Oauth2ParRequestRecord> query = tx.deleteFrom(OAUTH2_PAR_REQUEST)
				.where(OAUTH2_PAR_REQUEST.VALID_UNTIL.lessThan(toNanoSecondsSinceEpoch(expiredAt)));

		int deleted = addLimit(query, batchSize, tx).execute();
		// Same full-batch rule as for tokens.
		return new RemovalResult(deleted, batchSize == deleted);
	}

	private RemovalResult removeExpiredAcceptedClientAssertions(DSLContext tx, int batchSize, Instant expiredAt) {
		DeleteConditionStep<Oauth2AcceptedClientAssertionsRecord> query = tx.deleteFrom(OAUTH2_ACCEPTED_CLIENT_ASSERTIONS)
				.where(OAUTH2_ACCEPTED_CLIENT_ASSERTIONS.EXPIRES_AT.lessOrEqual(toNanoSecondsSinceEpoch(expiredAt)));

		int deleted = addLimit(query, batchSize, tx).execute();
		// Same full-batch rule. Here the filter includes rows whose expiry equals the cutoff.
		return new RemovalResult(deleted, batchSize == deleted);
	}

	// Oracle has no DELETE ... LIMIT, so the batch size is enforced through ROWNUM there
	private DeleteReturningStep<?> addLimit(DeleteConditionStep<?> query, int batchSize, DSLContext ctx) {

		if (oracleDatabase) {
			// ROWNUM is added as an extra AND condition, so at most batchSize of the matching rows
			// are deleted.
			return query.and(field("rownum", Integer.class).lessOrEqual(batchSize));
		}

		// Other databases get jOOQ's limit clause on the delete itself.
		return query.limit(batchSize);
	}

	private RemovalResult removeOrphanedOAuth2Sessions(DSLContext tx, OrphanedSessionsProvider orphanedSessionsProvider) {
		// Takes the next key batch from the provider. Keys that no longer exist simply do not add
		// to the deleted count.
		int deleted = tx.deleteFrom(OAUTH2_SESSION)
				.where(OAUTH2_SESSION.PK.in(orphanedSessionsProvider.getNextOrphanedSessionPksBatch()))
				.execute();

		// Whether more batches remain comes from the provider, not from comparing the deleted
		// count to a batch size.
		return new RemovalResult(deleted, orphanedSessionsProvider.hasMoreSessions());
	}

	/**
	 * Returns a fresh context from the supplier on each call.
	 */
	private DSLContext db() {
		return provider.get();
	}
}
