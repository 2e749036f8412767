/*
 * Writes last-selection rows: inserts one, updates the selected option after checking the row
 * exists, renames a user across all of its rows, and deletes one user-and-step row. Every
 * statement filters on or writes the given tenant id. Insert and update set SELECTED_AT to the
 * current local date-time rather than a value taken from the LastSelection. The repository runs
 * each of these inside a transaction, so the existence check and the update in updateLastSelection
 * share one.
 */
package com.taldezo.iam.flow.shared.infrastructure.repository;

import com.taldezo.iam.base.api.domain.model.exception.EntityNotFoundException;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.LastSelectionTable;
import com.taldezo.iam.database.infrastructure.generated.schema.tables.records.LastSelectionRecord;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.flow.shared.domain.model.selection.step.LastSelection;

import java.time.LocalDateTime;
import java.util.Optional;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.InsertSetMoreStep;
import org.jooq.Sequence;

import static com.taldezo.iam.base.misc.log.LogUtil.logSafeQuote;
import static com.taldezo.iam.flow.shared.infrastructure.repository.LastSelectionRepositoryFinds.findLastSelection;

/**
 * Contains functions for updating {@link LastSelection}.
 */
public final class LastSelectionRepositoryUpdates {

    /**
     * With a sequence, the base insert gets LAST_SELECTION_ID = nextval; without one, the base
     * insert runs as built. orElse evaluates its argument eagerly, so a second base statement is
     * also built in the sequence case, but only the one returned by the chain is executed.
     */
    static void insertLastSelection(
            DSLContext db,
            Optional<Sequence<Integer>> userSequence,
            TenantId tenantId,
            LastSelection lastSelection) {
        userSequence.map(sequence -> insertUserWithoutSequence(lastSelection, tenantId, db)
                        .set(LastSelectionTable.LAST_SELECTION.LAST_SELECTION_ID, sequence.nextval()))
                .orElse(insertUserWithoutSequence(lastSelection, tenantId, db))
                .execute();
    }

    /**
     * Throws FailureException before writing when no row exists for the user, step and tenant. The
     * update then sets the option and a fresh timestamp, and writes USERNAME with the same value
     * it matches on; the affected row count is not checked.
     */
    static void updateLastSelection(DSLContext db, TenantId tenantId, LastSelection lastSelection) {
        findLastSelection(lastSelection.getUserId(), lastSelection.getStepId(), tenantId, db)
                .orElseThrow(() -> new FailureException(
                        String.format(
                                "Error finding last selection for update for user %s, "
                                        + "step %s and tenant %s.",
                                lastSelection.getUserId(),
                                lastSelection.getStepId(),
                                tenantId
                        )));

        db.update(LastSelectionTable.LAST_SELECTION)
                .set(LastSelectionTable.LAST_SELECTION.OPTION_ID, lastSelection.getSelectedOption().getName())
                .set(LastSelectionTable.LAST_SELECTION.SELECTED_AT, LocalDateTime.now())
                .set(LastSelectionTable.LAST_SELECTION.USERNAME, lastSelection.getUserId().getValue())
                .where(LastSelectionRepositoryConditions.iamUsernameIs(lastSelection.getUserId()))
                .and(LastSelectionRepositoryConditions.stepIdIs(lastSelection.getStepId()))
                .and(lastSelectionTenantMatches(tenantId))
                .execute();
    }

    /**
     * Moves all of the old user's rows in the tenant, whatever the step, to the new user id; zero
     * matching rows is not an error.
     */
    static void updateUsername(DSLContext db, TenantId tenantId, UserId userIdBefore, UserId userIdAfter) {
        db.update(LastSelectionTable.LAST_SELECTION)
                .set(LastSelectionTable.LAST_SELECTION.USERNAME, userIdAfter.getValue())
                .where(LastSelectionRepositoryConditions.iamUsernameIs(userIdBefore))
                .and(lastSelectionTenantMatches(tenantId))
                .execute();
    }

    /**
     * Zero deleted rows raises EntityNotFoundException; any positive count, including more than
     * one, is accepted without complaint.
     */
    static void deleteLastSelection(UserId userId, StepId stepId, TenantId tenantId, DSLContext db) {
        int deletedRows =
                db.deleteFrom(LastSelectionTable.LAST_SELECTION)
                        .where(LastSelectionRepositoryConditions.iamUsernameIs(userId))
                        .and(LastSelectionRepositoryConditions.stepIdIs(stepId))
                        .and(lastSelectionTenantMatches(tenantId))
                        .execute();

        if (deletedRows == 0) {
            throw new EntityNotFoundException(
                    String.format(
                            "Error deleting Last Selection for user %s, step %s and tenant %s as it was not found. ",
                            logSafeQuote(userId),
                            logSafeQuote(stepId),
                            logSafeQuote(tenantId)
                    )
            );
        }
    }

    /**
     * Builds but does not execute the insert, leaving LAST_SELECTION_ID unset so
     * insertLastSelection can add it on Oracle.
     */
    private static InsertSetMoreStep<LastSelectionRecord> insertUserWithoutSequence(LastSelection lastSelection,
                                                                                    TenantId tenantId,
                                                                                    DSLContext db) {
        return db.insertInto(LastSelectionTable.LAST_SELECTION)
                .set(LastSelectionTable.LAST_SELECTION.USERNAME, lastSelection.getUserId().getValue())
                .set(LastSelectionTable.LAST_SELECTION.OPTION_ID, lastSelection.getSelectedOption().getName())
                .set(LastSelectionTable.LAST_SELECTION.STEP_ID, lastSelection.getStepId().getStepId())
                .set(LastSelectionTable.LAST_SELECTION.SELECTED_AT, LocalDateTime.now())
                .set(LastSelectionTable.LAST_SELECTION.TENANT_ID, tenantId.tenantId());
    }

    /**
     * Same tenant filter as the private one in LastSelectionRepositoryFinds.
     */
    private static Condition lastSelectionTenantMatches(TenantId tenantId) {
        return LastSelectionTable.LAST_SELECTION.TENANT_ID.eq(tenantId.tenantId());
    }

    /**
     * Throws AssertionError if invoked, so no instance can exist.
     */
    private LastSelectionRepositoryUpdates() {
        throw new AssertionError();
    }
}
