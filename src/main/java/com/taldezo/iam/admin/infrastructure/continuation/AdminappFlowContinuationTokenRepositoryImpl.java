/*
 * Stores flow continuation tokens for the admin app in the FLOW_CONTINUATION_TOKEN table with jOOQ
 * and returns what the database actually saved. The constructor derives three things from the
 * given JooqConfig: a supplier for the DSL context, the tenant id, and, on Oracle only, a
 * primary-key sequence. insert runs one INSERT ... RETURNING inside a transaction, stamping each
 * row with that tenant id. It then maps the returned record back into a
 * FlowContinuationInformation.
 */
package com.taldezo.iam.admin.infrastructure.continuation;

import com.taldezo.iam.admin.domain.model.token.password.AdminappFlowContinuationTokenRepository;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.infrastructure.db.DbInstantConverter;
import com.taldezo.iam.database.infrastructure.DatabaseType;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.shared.domain.model.continuation.FlowContinuationInformation;
import com.taldezo.iam.flow.shared.domain.model.continuation.FlowContinuationTokenHash;

import java.util.Optional;
import java.util.function.Supplier;

import lombok.NonNull;

import org.jooq.DSLContext;
import org.jooq.Record;
import org.jooq.Sequence;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;

import static com.taldezo.iam.base.infrastructure.db.DbInstantConverter.toNanoSecondsSinceEpoch;
import static com.taldezo.iam.base.misc.exception.Exceptions.wrapException;
import static com.taldezo.iam.core.infrastructure.db.JooqProvider.jooqProvider;
import static com.taldezo.iam.database.infrastructure.JooqTransaction.jooqTransaction;
import static com.taldezo.iam.database.infrastructure.generated.schema.tables.FlowContinuationTokenTable.FLOW_CONTINUATION_TOKEN;
import static com.taldezo.iam.plugin.api.config.ConfigurationContext.configurationContext;

public final class AdminappFlowContinuationTokenRepositoryImpl implements AdminappFlowContinuationTokenRepository {

    /**
     * Calls jooqProvider(jooq).db() again on each db() call instead of holding one DSLContext.
     */
    @NonNull private final Supplier<DSLContext> jooqDslProvider;

    @NonNull private final TenantId tenantId;

    /**
     * Present only on Oracle; insert uses it to decide whether it must set the PK column itself.
     */
    private final Optional<Sequence<Long>> sequence;

    public AdminappFlowContinuationTokenRepositoryImpl(final JooqConfig jooq) {
        jooqDslProvider = () -> jooqProvider(jooq).db();
        tenantId = jooq.tenantId();
        // Oracle requires the primary key to be taken explicitly from a sequence
        if (jooq.dbType().equals(DatabaseType.ORACLE)) {
            sequence = Optional.of(DSL.sequence(DSL.name("flow_continuation_token_seq"), SQLDataType.BIGINT));
        } else {
            sequence = Optional.empty();
        }
    }

    @Override
    public FlowContinuationInformation insert(final FlowContinuationInformation info) {
        // Failures inside the transaction go to the mapper in the second argument, which builds a
        // FailureException with the original cause attached.
        return wrapException(
                () -> jooqTransaction(db()).executeAndReturn(
                        db -> {
                            // The token is stored as its base64url text and instants as
                            // nanoseconds since the epoch; a default configuration context is
                            // written as the literal "[DEFAULT]" rather than its identifier.
                            var record = db.insertInto(FLOW_CONTINUATION_TOKEN)
                                    .set(FLOW_CONTINUATION_TOKEN.TOKEN_HASH, info.tokenHash().base64Url())
                                    .set(FLOW_CONTINUATION_TOKEN.USER_ID, info.userId().getValue())
                                    .set(FLOW_CONTINUATION_TOKEN.TARGET_FLOW_ID, info.targetFlowId().getFlowId())
                                    .set(FLOW_CONTINUATION_TOKEN.CREATED_AT, toNanoSecondsSinceEpoch(info.createdAt()))
                                    .set(FLOW_CONTINUATION_TOKEN.VALID_UNTIL, toNanoSecondsSinceEpoch(info.validUntil()))
                                    .set(FLOW_CONTINUATION_TOKEN.CONFIGURATION_CONTEXT, info.context().isDefaultContext() ?
                                            "[DEFAULT]" : info.context().getIdentifier())
                                    .set(FLOW_CONTINUATION_TOKEN.TENANT_ID, tenantId.tenantId());
                            // On Oracle the PK is filled from the sequence's nextval within the
                            // same statement; on other databases this statement leaves the PK
                            // column unset.
                            if (sequence.isPresent()) {
                                record = record.set(FLOW_CONTINUATION_TOKEN.PK, sequence.get().nextval());
                            }
                            // The result is built from the row that RETURNING yields, not from the
                            // input, so it shows what was stored; if no row comes back,
                            // orElseThrow raises and the error mapper above handles it.
                            return mapFlowContinuationInformation(record.returning().fetchOptional().orElseThrow());
                        }
                ),
                e -> new FailureException("error inserting continuation data", e)
        );
    }

    /**
     * Reverses the encodings used by insert; the stored context string, including a "[DEFAULT]"
     * marker, is passed unchanged to configurationContext.
     */
    private FlowContinuationInformation mapFlowContinuationInformation(final Record record) {
        return new FlowContinuationInformation(
                FlowContinuationTokenHash.fromBase64Url(record.get(FLOW_CONTINUATION_TOKEN.TOKEN_HASH)),
                UserId.userId(record.get(FLOW_CONTINUATION_TOKEN.USER_ID)),
                new FlowId(record.get(FLOW_CONTINUATION_TOKEN.TARGET_FLOW_ID)),
                DbInstantConverter.toInstant(record.get(FLOW_CONTINUATION_TOKEN.CREATED_AT)),
                DbInstantConverter.toInstant(record.get(FLOW_CONTINUATION_TOKEN.VALID_UNTIL)),
                configurationContext(record.get(FLOW_CONTINUATION_TOKEN.CONFIGURATION_CONTEXT))
        );
    }

    private DSLContext db() {
        return jooqDslProvider.get();
    }
}
