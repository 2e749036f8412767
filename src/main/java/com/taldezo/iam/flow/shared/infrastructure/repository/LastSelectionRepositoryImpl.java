/*
 * Serves last-selection records for the configured tenant by handing each operation to the static
 * finder and update helpers. It passes them a DSLContext, the tenant id and, for inserts, an
 * optional sequence. Reads run without a transaction; insert, update, username change and delete
 * each run inside one via jooqTransaction. Every call goes through wrapException, whose mapper
 * turns failures into a FailureException naming the user and tenant. The exception is delete,
 * which lets a ViolationException pass through unchanged.
 */
package com.taldezo.iam.flow.shared.infrastructure.repository;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.database.infrastructure.DatabaseType;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.flow.shared.domain.model.selection.step.LastSelection;
import com.taldezo.iam.flow.shared.domain.model.selection.step.LastSelectionRepository;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.jooq.DSLContext;
import org.jooq.Sequence;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;

import static com.taldezo.iam.base.misc.exception.Exceptions.wrapException;
import static com.taldezo.iam.base.misc.log.LogUtil.logSafeQuote;
import static com.taldezo.iam.core.infrastructure.db.JooqProvider.jooqProvider;
import static com.taldezo.iam.database.infrastructure.JooqTransaction.jooqTransaction;
import static com.taldezo.iam.flow.shared.infrastructure.repository.LastSelectionRepositoryFinds.findLastSelection;
import static com.taldezo.iam.flow.shared.infrastructure.repository.LastSelectionRepositoryFinds.findLastSelectionsForUser;
import static com.taldezo.iam.flow.shared.infrastructure.repository.LastSelectionRepositoryUpdates.deleteLastSelection;
import static com.taldezo.iam.flow.shared.infrastructure.repository.LastSelectionRepositoryUpdates.insertLastSelection;
import static com.taldezo.iam.flow.shared.infrastructure.repository.LastSelectionRepositoryUpdates.updateLastSelection;
import static com.taldezo.iam.flow.shared.infrastructure.repository.LastSelectionRepositoryUpdates.updateUsername;

/**
 * Tenant and database type are fixed when the instance is built from a JooqConfig; only the
 * DSLContext is fetched again per call.
 */
public class LastSelectionRepositoryImpl implements LastSelectionRepository {

    /**
     * Yields a new DSLContext from the same JooqConfig on every get().
     */
    private final Supplier<DSLContext> jooqDslProvider;
    private final TenantId tenantId;
    /**
     * Present only on Oracle, where inserts take LAST_SELECTION_ID from this INTEGER sequence;
     * empty otherwise.
     */
    private final Optional<Sequence<Integer>> userSequence;

    @Inject
    public LastSelectionRepositoryImpl(JooqConfig jooqConfig) {
        this.jooqDslProvider = () -> jooqProvider(jooqConfig).db();
        this.tenantId = jooqConfig.tenantId();
        if (isOracleDatabase(jooqConfig)) {
            userSequence = Optional.of(DSL.sequence(DSL.name("last_selection_seq"), SQLDataType.INTEGER));
        } else {
            userSequence = Optional.empty();
        }
    }

    /**
     * Looks up one user's selection for a step; no transaction is opened for this single select.
     */
    @Override
    public Optional<LastSelection> find(UserId iamUserId, StepId stepId) {
        return wrapException(
                () -> findLastSelection(iamUserId, stepId, tenantId, db()),
                e -> new FailureException(
                        String.format(
                                "Error finding last selection record for IAM user %s and tenant %s",
                                logSafeQuote(iamUserId),
                                logSafeQuote(tenantId)
                        ),
                        e
                )
        );
    }

    /**
     * The whole LastSelection is formatted into the error message, so its toString decides what
     * the message contains.
     */
    @Override
    public void insert(LastSelection lastSelection) {
        wrapException(
                () -> jooqTransaction(db()).execute(db -> insertLastSelection(db, userSequence, tenantId, lastSelection)),
                e -> new FailureException(
                        String.format(
                                "Error inserting last selection for user %s and tenant %s.",
                                lastSelection,
                                tenantId
                        ),
                        e
                )
        );
    }

    /**
     * Renames every row of the old user id within the tenant, across all steps; the helper does
     * not fail when no row matches.
     */
    @Override
    public void changeUsername(UserId userIdBefore, UserId userIdAfter) {
        wrapException(
                () -> jooqTransaction(db()).execute(db -> updateUsername(db, tenantId, userIdBefore, userIdAfter)),
                e -> new FailureException(
                        String.format(
                                "Error updating username from %s to %s for tenant %s",
                                userIdBefore.getValue(),
                                userIdAfter.getValue(),
                                tenantId
                        ),
                        e
                )
        );
    }

    /**
     * Runs the existence check and the update in one transaction; a missing row makes the helper
     * throw FailureException.
     */
    @Override
    public void update(LastSelection lastSelection) {
        wrapException(
                () -> jooqTransaction(db()).execute(db -> updateLastSelection(db, tenantId, lastSelection)),
                e -> new FailureException(
                        String.format(
                                "Error updating last selection for user %s for tenant %s",
                                lastSelection.getUserId().getValue(),
                                tenantId
                        ),
                        e
                )
        );
    }

    /**
     * Uses wrapOrForwardException so that an exception from the helper which is a
     * ViolationException reaches the mapper's result as the same instance; anything else becomes a
     * FailureException.
     */
    @Override
    public void delete(UserId iamUserId, StepId stepId) {
        wrapException(
                () -> jooqTransaction(db()).execute(
                        db -> deleteLastSelection(iamUserId, stepId, tenantId, db)
                ),
                e -> wrapOrForwardException(
                        String.format(
                                "Error deleting last selection for user %s, stepId %s and tenant %s.",
                                logSafeQuote(iamUserId),
                                logSafeQuote(stepId),
                                logSafeQuote(tenantId)
                        ),
                        e
                )
        );
    }

    /**
     * Returns every step's selection for the user in this tenant, or an empty list.
     */
    @Override
    public List<LastSelection> findAllForUser(UserId iamUserId) {
        return wrapException(
                () -> findLastSelectionsForUser(iamUserId, tenantId, db()),
                e -> new FailureException(
                        String.format(
                                "Error finding last selection record for IAM user %s and tenant %s",
                                logSafeQuote(iamUserId),
                                logSafeQuote(tenantId)
                        ),
                        e
                )
        );
    }

    /**
     * A ViolationException is returned as the same instance. Any other exception, such as a jOOQ
     * DataAccessException, is wrapped in a FailureException with the message and the original as
     * cause.
     */
    private static RuntimeException wrapOrForwardException(String message, Exception originalException) {
        if (originalException instanceof ViolationException) {
            return (ViolationException) originalException;
        }
        return new FailureException(message, originalException);
    }

    /**
     * Checked once in the constructor to decide whether a sequence is used.
     */
    private boolean isOracleDatabase(JooqConfig jooqConfig) {
        return jooqConfig.dbType().equals(DatabaseType.ORACLE);
    }

    private DSLContext db() {
        return jooqDslProvider.get();
    }

}
