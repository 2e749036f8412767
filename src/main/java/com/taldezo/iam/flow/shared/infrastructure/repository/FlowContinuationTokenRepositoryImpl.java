/*
 * Stores, looks up and removes flow continuation tokens in one database table, keyed by token hash
 * and scoped to the configured tenant. Each public method gets a fresh DSLContext from the current
 * JooqConfig and runs its jOOQ statement: insert and delete run inside a transaction, the lookup
 * runs without one. Rows are mapped back to FlowContinuationInformation through one shared mapper.
 * Any exception from a statement goes to wrapException, with a mapper that builds a
 * FailureException carrying the cause. On Oracle the primary key is filled from a named sequence;
 * on other databases this code sets no PK value.
 */
package com.taldezo.iam.flow.shared.infrastructure.repository;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.core.infrastructure.db.JooqProvider;
import com.taldezo.iam.database.infrastructure.DatabaseType;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.records.FlowContinuationTokenRecord;
import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.shared.domain.model.continuation.FlowContinuationInformation;
import com.taldezo.iam.flow.shared.domain.model.continuation.FlowContinuationTokenHash;
import com.taldezo.iam.flow.shared.domain.service.continuation.FlowContinuationTokenRepository;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

import lombok.NonNull;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.DeleteConditionStep;
import org.jooq.Record;
import org.jooq.SelectConditionStep;
import org.jooq.Sequence;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;

import static com.taldezo.iam.base.api.domain.model.user.UserId.userId;
import static com.taldezo.iam.base.infrastructure.db.DbInstantConverter.toInstant;
import static com.taldezo.iam.base.infrastructure.db.DbInstantConverter.toNanoSecondsSinceEpoch;
import static com.taldezo.iam.base.misc.exception.Exceptions.wrapException;
import static com.taldezo.iam.database.infrastructure.JooqTransaction.jooqTransaction;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.FlowContinuationTokenTable.FLOW_CONTINUATION_TOKEN;
import static com.taldezo.iam.plugin.api.config.ConfigurationContext.configurationContext;

/**
 * Database based implementation of {@link FlowContinuationTokenRepository}.
 */
public final class FlowContinuationTokenRepositoryImpl implements FlowContinuationTokenRepository {

    /**
     * Resolved again by every helper (tenantId, isOracleDb, db), so each call reads the
     * configuration current at that moment rather than one captured at construction.
     */
    private final Provider<JooqConfig> jooqConfig;

    @Inject
    public FlowContinuationTokenRepositoryImpl(@NonNull Provider<JooqConfig> jooqConfig) {
        this.jooqConfig = jooqConfig;
    }

    @Override
    public FlowContinuationInformation insert(FlowContinuationInformation information) {
        return wrapException(
            () -> jooqTransaction(db())
                .executeAndReturn(db -> {
                    // Timestamps are stored as nanoseconds since the epoch. A default context is
                    // written as the literal marker "[DEFAULT]" instead of its identifier, and the
                    // mapper hands the stored string to configurationContext when reading.
                    var insertStatement = db.insertInto(FLOW_CONTINUATION_TOKEN)
                        .set(FLOW_CONTINUATION_TOKEN.TOKEN_HASH, information.tokenHash().base64Url())
                        .set(FLOW_CONTINUATION_TOKEN.USER_ID, information.userId().getValue())
                        .set(FLOW_CONTINUATION_TOKEN.TARGET_FLOW_ID, information.targetFlowId().getFlowId())
                        .set(FLOW_CONTINUATION_TOKEN.CREATED_AT, toNanoSecondsSinceEpoch(information.createdAt()))
                        .set(FLOW_CONTINUATION_TOKEN.VALID_UNTIL, toNanoSecondsSinceEpoch(information.validUntil()))
                        .set(
                            FLOW_CONTINUATION_TOKEN.CONFIGURATION_CONTEXT,
                            information.context().isDefaultContext() ? "[DEFAULT]" : information.context().getIdentifier()
                        )
                        .set(FLOW_CONTINUATION_TOKEN.TENANT_ID, tenantId());

                    // Only Oracle gets an explicit PK from sequence().nextval(); on other
                    // databases the insert sets no PK column.
                    if (isOracleDb()) {
                        insertStatement = insertStatement.set(FLOW_CONTINUATION_TOKEN.PK, sequence().nextval());
                    }

                    // returning() with no fields asks for the whole inserted row, so the result
                    // reflects what the database stored. If no row comes back, orElseThrow raises
                    // NoSuchElementException inside the transaction.
                    return insertStatement
                        .returning()
                        .fetchOptional()
                        .map(this::mapFlowContinuationInformation)
                        .orElseThrow();
                }),
            e -> new FailureException("error inserting continuation data", e)
        );
    }

    /**
     * Runs without a transaction and matches on both hash and tenant, so a token belonging to
     * another tenant reads as empty. jOOQ's fetchOptional throws if more than one row matches.
     */
    @Override
    public Optional<FlowContinuationInformation> findByTokenHash(FlowContinuationTokenHash tokenHash) {
        return wrapException(
            () -> getTokenRecordsWithHash(db(), tokenHash).fetchOptional(this::mapFlowContinuationInformation),
            e -> new FailureException(String.format("error finding continuation data for token hash '%s'", tokenHash.base64Url()), e)
        );
    }

    /**
     * Deletes inside a transaction and reports true for one removed row and false for none; a
     * larger count throws from isSingleRecordDeleted within the transaction.
     */
    @Override
    public boolean delete(FlowContinuationTokenHash tokenHash) {
        return wrapException(
            () -> jooqTransaction(db()).executeAndReturn(
                db -> isSingleRecordDeleted(
                    deleteTokenRecordsWithHash(db, tokenHash).execute()
                )),
            e -> new FailureException(String.format("error deleting continuation data for token hash '%s'", tokenHash.base64Url()), e)
        );
    }

    private SelectConditionStep<Record> getTokenRecordsWithHash(
        DSLContext db,
        FlowContinuationTokenHash tokenHash
    ) {
        return db.select()
            .from(FLOW_CONTINUATION_TOKEN)
            .where(FLOW_CONTINUATION_TOKEN.TOKEN_HASH.eq(tokenHash.base64Url()))
            .and(tenantMatches());
    }

    private DeleteConditionStep<FlowContinuationTokenRecord> deleteTokenRecordsWithHash(
        DSLContext db,
        FlowContinuationTokenHash tokenHash
    ) {
        return db.deleteFrom(FLOW_CONTINUATION_TOKEN)
            .where(FLOW_CONTINUATION_TOKEN.TOKEN_HASH.eq(tokenHash.base64Url()))
            .and(tenantMatches());
    }

    /**
     * Rebuilds the domain object from a full row. It is used both for the RETURNING result of
     * insert and for lookups, so any new column must be handled here as well as in the insert.
     */
    private FlowContinuationInformation mapFlowContinuationInformation(Record record) {
        return new FlowContinuationInformation(
            FlowContinuationTokenHash.fromBase64Url(record.get(FLOW_CONTINUATION_TOKEN.TOKEN_HASH)),
            userId(record.get(FLOW_CONTINUATION_TOKEN.USER_ID)),
            new FlowId(record.get(FLOW_CONTINUATION_TOKEN.TARGET_FLOW_ID)),
            toInstant(record.get(FLOW_CONTINUATION_TOKEN.CREATED_AT)),
            toInstant(record.get(FLOW_CONTINUATION_TOKEN.VALID_UNTIL)),
            configurationContext(record.get(FLOW_CONTINUATION_TOKEN.CONFIGURATION_CONTEXT))
        );
    }

    /**
     * Example: 0 deleted rows gives false (token absent), 1 gives true, and 3 throws a
     * FailureException naming the count.
     */
    private boolean isSingleRecordDeleted(int deletedRecords) {
        if (deletedRecords == 0) {
            return false;
        } else if (deletedRecords == 1) {
            return true;
        } else {
            throw new FailureException(
                String.format(
                    "Unexpected number of affected records while deleting flow continuation token: %d",
                    deletedRecords
                )
            );
        }
    }

    /**
     * Applied to the select and the delete so they only see rows of the same tenant that insert
     * writes into TENANT_ID.
     */
    private Condition tenantMatches() {
        return FLOW_CONTINUATION_TOKEN.TENANT_ID.eq(tenantId());
    }

    private boolean isOracleDb() {
        return jooqConfig.get().dbType().equals(DatabaseType.ORACLE);
    }

    /**
     * Builds a reference to the named BIGINT sequence; nothing is queried until nextval() is
     * rendered into the insert.
     */
    private Sequence<Long> sequence() {
        return DSL.sequence(DSL.name("oauth2_session_seq"), SQLDataType.BIGINT);
    }

    private String tenantId() {
        return jooqConfig.get().tenantId().tenantId();
    }

    /**
     * Builds a new DSLContext from the configuration on each call; callers that need a transaction
     * wrap it with jooqTransaction.
     */
    private DSLContext db() {
        return JooqProvider.jooqProvider(jooqConfig.get()).db();
    }
}
