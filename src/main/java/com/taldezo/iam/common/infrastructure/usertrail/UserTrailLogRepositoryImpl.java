/*
 * Stores, pages and purges user trail log rows with jOOQ. Inserts and deletes run inside a
 * transaction, while reads and counts use a plain context. Each public method wraps any exception
 * in a FailureException that names the operation. Absent Optional fields are written as marker
 * strings and turned back into null on read. Timestamps go in as nanoseconds since the epoch.
 * Purging is batched: countOlderThan reports how many rows are past retention, and each
 * deleteOlderThan call removes at most batchSize of them.
 */
package com.taldezo.iam.common.infrastructure.usertrail;

import static com.taldezo.iam.base.misc.exception.Exceptions.wrapException;
import static com.taldezo.iam.core.infrastructure.db.JooqProvider.jooqProvider;
import static com.taldezo.iam.database.infrastructure.JooqTransaction.jooqTransaction;
import static com.taldezo.iam.database.infrastructure.generated.schema.Tables.USER_TRAIL_LOG;
import static java.lang.String.format;
import static java.util.Objects.requireNonNullElse;
import static org.jooq.impl.DSL.count;
import static org.jooq.impl.DSL.row;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.infrastructure.db.DbInstantConverter;
import com.taldezo.iam.common.domain.model.usertrail.UserTrailLogRepository;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.records.UserTrailLogRecord;
import com.taldezo.iam.log.usertrail.UserTrailLog;

import jakarta.inject.Inject;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.DeleteConditionStep;
import org.jooq.DeleteReturningStep;
import org.jooq.Record;
import org.jooq.Select;
import org.jooq.impl.DSL;

public final class UserTrailLogRepositoryImpl implements UserTrailLogRepository {

	/**
	 * Stored in place of an empty Optional. On read, an exact match becomes null again, so a real
	 * value equal to a marker also reads back as null.
	 */
	private static final String UNSET_REQUEST_ID = "no_request_id";
	private static final String UNSET_SESSION_ID = "no_session_id";
	private static final String UNSET_CLIENT_IP = "no_client_ip";

	/**
	 * The supplier calls jooqProvider on every db() call rather than holding one context.
	 */
	private final Supplier<DSLContext> jooqDslProvider;
	private final TenantId tenantId;
	private final boolean oracleDatabase;

	@Inject
	public UserTrailLogRepositoryImpl(UserTrailLogSettings settings) {
		// The tenant id and the Oracle flag are read once here; only the DSL context is resolved
		// lazily.
		this.jooqDslProvider = () -> jooqProvider(settings.jooqConfig()).db();
		this.tenantId = settings.jooqConfig().tenantId();
		this.oracleDatabase = settings.jooqConfig().isOracleDatabase();
	}

	@Override
	public int insert(UserTrailLog userTrailLogEntry) {
		// Delegates to the list insert, so a single entry also goes through one transactional
		// multi-row statement.
		return insert(List.of(userTrailLogEntry));
	}

	@Override
	public int insert(List<UserTrailLog> userTrailLogEntries) {
		// The failure message embeds the whole entry list, so it grows with the batch size.
		return wrapException(
			() -> jooqTransaction(db()).executeAndReturn(db -> insertUserTrailLog(db, userTrailLogEntries)),
			e -> new FailureException(format("Error inserting '%s': %s", userTrailLogEntries, e.getMessage()), e));
	}

	/**
	 * Builds one INSERT with a VALUES row per entry, in the column order listed. Every row gets
	 * this repository's tenant id, and execute returns the number of inserted rows.
	 */
	private int insertUserTrailLog(DSLContext db, List<UserTrailLog> userTrailLogs) {
		return db.insertInto(USER_TRAIL_LOG)
			.columns(
				USER_TRAIL_LOG.CREATED_AT,
				USER_TRAIL_LOG.LOG_LEVEL,
				USER_TRAIL_LOG.TARGET_ID,
				USER_TRAIL_LOG.AUTHENTEE_ID,
				USER_TRAIL_LOG.AUTHENTEE_PROVIDED_ID,
				USER_TRAIL_LOG.MESSAGE,
				USER_TRAIL_LOG.CONFIGURATION_CONTEXT,
				USER_TRAIL_LOG.REQUEST_ID,
				USER_TRAIL_LOG.SESSION_ID,
				USER_TRAIL_LOG.CLIENT_IP,
				USER_TRAIL_LOG.TENANT_ID)
			.valuesOfRows(userTrailLogs.stream()
				.map(userTrailLog -> row(
					DbInstantConverter.toNanoSecondsSinceEpoch(userTrailLog.createdAt()),
					userTrailLog.logLevel(),
					userTrailLog.targetId(),
					userTrailLog.authenteeId(),
					userTrailLog.authenteeProvidedId(),
					userTrailLog.message(),
					userTrailLog.configurationContext(),
					unwrapRequestId(userTrailLog.requestId()),
					unwrapSessionId(userTrailLog.sessionId()),
					unwrapClientIp(userTrailLog.clientIp()),
					tenantId.tenantId()
				))
				.toList())
			.execute();
	}

	private static String unwrapRequestId(Optional<String> maybeRequestId) {
		return maybeRequestId.orElse(UNSET_REQUEST_ID);
	}

	private static String unwrapSessionId(Optional<String> maybeSessionId) {
		return maybeSessionId.orElse(UNSET_SESSION_ID);
	}

	private static String unwrapClientIp(Optional<String> maybeClientIp) {
		return maybeClientIp.orElse(UNSET_CLIENT_IP);
	}

	@Override
	public List<UserTrailLog> findBy(UserId userId, int limit, int offset) {
		// The checks run before any database work, so limit 0 or offset -1 throws
		// IllegalArgumentException instead of FailureException.
		if (limit <= 0) {
			throw new IllegalArgumentException("Zero or negative limit in user trail log query.");
		}
		if (offset < 0) {
			throw new IllegalArgumentException("Negative offset in user trail log query.");
		}

		return wrapException(
			() -> findUserTrailLogs(userId, limit, offset).fetch(UserTrailLogRepositoryImpl::mapUserTrailLog),
			e -> new FailureException(format("Error finding user trail log for user '%s': %s", userId, e.getMessage()), e));
	}

	/**
	 * Filters on the target id and tenant and sorts newest first. For example, limit 20 with
	 * offset 40 returns the third page of 20 entries.
	 */
	private Select<Record> findUserTrailLogs(UserId userId, int limit, int offset) {
		return db().select()
			.from(USER_TRAIL_LOG)
			.where(userMatch(userId))
			.and(tenantMatches())
			.orderBy(USER_TRAIL_LOG.CREATED_AT.desc())
			.limit(limit)
			.offset(offset);
	}

	/**
	 * Reverses insertUserTrailLog: it converts the nanosecond timestamp back to an Instant and
	 * maps marker strings back to null.
	 */
	private static UserTrailLog mapUserTrailLog(Record record) {
		return UserTrailLog.builder()
			.createdAt(DbInstantConverter.toInstant(record.get(USER_TRAIL_LOG.CREATED_AT)))
			.logLevel(record.get(USER_TRAIL_LOG.LOG_LEVEL))
			.targetId(record.get(USER_TRAIL_LOG.TARGET_ID))
			.authenteeId(record.get(USER_TRAIL_LOG.AUTHENTEE_ID))
			.authenteeProvidedId(record.get(USER_TRAIL_LOG.AUTHENTEE_PROVIDED_ID))
			.message(record.get(USER_TRAIL_LOG.MESSAGE))
			.configurationContext(record.get(USER_TRAIL_LOG.CONFIGURATION_CONTEXT))
			.requestId(removeInternalMarkerOnRequestId(record.get(USER_TRAIL_LOG.REQUEST_ID)))
			.sessionId(removeInternalMarkerOnSessionId(record.get(USER_TRAIL_LOG.SESSION_ID)))
			.clientIp(removeInternalMarkerOnClientIp(record.get(USER_TRAIL_LOG.CLIENT_IP)))
			.build();
	}

	private static String removeInternalMarkerOnRequestId(String requestId) {
		return requestId.equals(UNSET_REQUEST_ID) ? null : requestId;
	}

	private static String removeInternalMarkerOnSessionId(String sessionId) {
		return sessionId.equals(UNSET_SESSION_ID) ? null : sessionId;
	}

	private static String removeInternalMarkerOnClientIp(String clientIp) {
		return clientIp.equals(UNSET_CLIENT_IP) ? null : clientIp;
	}

	@Override
	public int deleteOlderThan(Duration retainUserTrailLogPeriod, int batchSize) {
		// A zero or negative batch is rejected before the cutoff is computed or the database is
		// touched.
		if (batchSize <= 0) {
			throw new IllegalArgumentException(format("Require positive batchSize to delete logs (was %s).", batchSize));
		}

		// The cutoff is computed at call time, so a count made a moment earlier used a slightly
		// older cutoff.
		Instant deletionCutoffTime = calculateDeletionCutoffTime(retainUserTrailLogPeriod);

		return wrapException(
			() -> jooqTransaction(db()).executeAndReturn(db -> deleteOlderThan(db, logCreatedBeforeMatch(deletionCutoffTime), batchSize)),
			e -> new FailureException(format("Error while deleting user trail logs older than '%s': %s", deletionCutoffTime, e.getMessage()), e));
	}

	/**
	 * Deletes at most batchSize rows matching the condition and returns how many were removed.
	 * Removing a larger backlog takes repeated calls.
	 */
	private int deleteOlderThan(DSLContext db, Condition whereClause, int batchSize) {
		DeleteConditionStep<UserTrailLogRecord> query = db.deleteFrom(USER_TRAIL_LOG)
			.where(whereClause);

		return addLimit(query, batchSize, db).execute();
	}

	/**
	 * Caps a delete at batchSize rows. Every database other than Oracle gets a LIMIT clause.
	 */
	private DeleteReturningStep<?> addLimit(DeleteConditionStep<?> query, int batchSize, DSLContext db) {
		if (oracleDatabase) {
			// On Oracle the batch is restricted via ROWNUM instead of LIMIT
			return query.and(DSL.field("rownum", Integer.class).lessOrEqual(batchSize));
		}
		return query.limit(batchSize);
	}

	@Override
	public int countOlderThan(Duration retainUserTrailLogPeriod) {
		// With a 30-day retention, this counts rows whose created_at is strictly before now minus
		// 30 days.
		Instant deletionCutoffTime = calculateDeletionCutoffTime(retainUserTrailLogPeriod);

		return wrapException(
			() -> fetchNumberOfLogEntriesToDelete(db(), logCreatedBeforeMatch(deletionCutoffTime)),
			e -> new FailureException(format("Error getting number of expired user trail logs: %s", e.getMessage()), e));
	}

	private int fetchNumberOfLogEntriesToDelete(DSLContext db, Condition whereClause) {
		// requireNonNullElse turns a null count result into 0.
		return requireNonNullElse(db.selectCount()
			.from(USER_TRAIL_LOG)
			.where(whereClause)
			.fetchOne(count()), 0);
	}

	/**
	 * Instant.now().minus(duration): a zero duration makes the cutoff the current instant, so
	 * every earlier row qualifies.
	 */
	private static Instant calculateDeletionCutoffTime(Duration duration) {
		return Instant.now().minus(duration);
	}


	private static Condition userMatch(UserId userId) {
		return USER_TRAIL_LOG.TARGET_ID.eq(userId.getValue());
	}

	private static Condition logCreatedBeforeMatch(Instant deletionCutoffTime) {
		// Strict less-than on nanoseconds: a row created exactly at the cutoff is kept.
		return USER_TRAIL_LOG.CREATED_AT.lt(DbInstantConverter.toNanoSecondsSinceEpoch(deletionCutoffTime));
	}

	private Condition tenantMatches() {
		return USER_TRAIL_LOG.TENANT_ID.eq(tenantId.tenantId());
	}

	private DSLContext db() {
		return jooqDslProvider.get();
	}
}
