/*
 * Deletes and counts one tenant's flow continuation token rows whose validity ended longer ago
 * than a configured retention period, using jOOQ. Both public methods combine the same two
 * conditions: a tenant filter fixed from the JooqConfig at construction, and an expiry cutoff
 * recomputed from the current clock on every call. Because the cutoff moves between calls, a count
 * taken before a delete can cover a different set of rows than the delete itself. Database errors
 * from either method are rethrown as FailureException carrying the underlying message.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.continuation;

import static com.taldezo.iam.base.misc.exception.Exceptions.wrapException;
import static com.taldezo.iam.core.infrastructure.db.JooqProvider.jooqProvider;
import static com.taldezo.iam.database.infrastructure.JooqTransaction.jooqTransaction;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.FlowContinuationTokenTable.FLOW_CONTINUATION_TOKEN;
import static java.time.Instant.now;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.infrastructure.db.DbInstantConverter;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.servicecontainer.app.domain.model.task.continuation.FlowContinuationTokenCleanupRepository;

import java.time.Duration;
import java.util.function.Supplier;

import org.jooq.Condition;
import org.jooq.DSLContext;

public final class FlowContinuationTokenCleanupRepositoryImpl implements FlowContinuationTokenCleanupRepository {

    private final Supplier<DSLContext> jooqDslProvider;
    private final TenantId tenantId;
    private final Duration keepExpiredTokensDuration;

    public FlowContinuationTokenCleanupRepositoryImpl(JooqConfig jooqConfig, Duration keepExpiredTokensDuration) {
        // The DSLContext is not stored; jooqProvider is asked for it again on every call of db().
        this.jooqDslProvider = () -> jooqProvider(jooqConfig).db();
        // The tenant is captured once, so every query this instance builds is limited to that
        // tenant's rows.
        this.tenantId = jooqConfig.tenantId();
        this.keepExpiredTokensDuration = keepExpiredTokensDuration;
    }

    @Override
    public int deleteExpiredTokens(int batchSize) {
        // The delete runs inside a jooqTransaction and returns the number of rows removed.
        // limit(batchSize) caps how many rows one call can delete, so a large backlog is removed
        // over several calls rather than in one statement.
        return wrapException(
                () -> jooqTransaction(db()) //
                        .executeAndReturn(db -> db.deleteFrom(FLOW_CONTINUATION_TOKEN) //
                                .where(tokenIsExpired())
                                .and(tenantMatches()) //
                                .limit(batchSize) //
                                .execute()),
                e -> new FailureException("Error deleting expired flow continuation tokens: %s".formatted(e.getMessage()),
                        e));
    }

    @Override
    public int getExpiredTokensCount() {
        // This count runs without an explicit transaction and uses the same expiry and tenant
        // conditions as deleteExpiredTokens.
        return wrapException(
                () -> db().fetchCount(FLOW_CONTINUATION_TOKEN, tokenIsExpired().and(tenantMatches())),
                e -> new FailureException("Error fetching expired flow continuation token count: %s".formatted(e.getMessage()),
                        e));
    }

    private Condition tenantMatches() {
        return FLOW_CONTINUATION_TOKEN.TENANT_ID.eq(tenantId.tenantId());
    }

    /**
     * VALID_UNTIL holds nanoseconds since the epoch, so the cutoff is converted with
     * DbInstantConverter before comparing. For example, with a one-day retention a token that
     * expired 25 hours ago matches and one that expired 23 hours ago does not. The comparison is
     * strict, and toSeconds drops any sub-second part of the duration.
     */
    private Condition tokenIsExpired() {
        long deleteOn = DbInstantConverter.toNanoSecondsSinceEpoch(
                now().minusSeconds(keepExpiredTokensDuration.toSeconds()));
        return FLOW_CONTINUATION_TOKEN.VALID_UNTIL.lessThan(deleteOn);
    }

    private DSLContext db() {
        return jooqDslProvider.get();
    }
}
