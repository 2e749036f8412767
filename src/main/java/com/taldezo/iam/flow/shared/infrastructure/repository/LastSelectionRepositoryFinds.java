/*
 * Reads last-selection rows for one user within a tenant, either for a single step or for all
 * steps, and turns each row into a LastSelection. Both queries combine the shared user and step
 * conditions with a tenant condition. Each converts the stored local date-time to an Instant.
 */
package com.taldezo.iam.flow.shared.infrastructure.repository;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.flow.shared.domain.model.selection.step.LastSelection;

import java.time.ZoneId;
import java.util.List;
import java.util.Optional;

import org.jooq.Condition;
import org.jooq.DSLContext;

import static com.taldezo.iam.database.infrastructure.generated.schema.tables.LastSelectionTable.LAST_SELECTION;
import static com.taldezo.iam.flow.api.domain.model.selection.Option.lastSelectedOptionOf;
import static com.taldezo.iam.flow.shared.domain.model.selection.step.LastSelection.lastSelection;

/**
 * Contains functions for finding a {@link LastSelection}.
 */
public final class LastSelectionRepositoryFinds {

    /**
     * Returns empty when no row matches; jOOQ's fetchOptional throws if several rows match the
     * user, step and tenant. The returned user id and step id are the arguments, not the row
     * values.
     */
    static Optional<LastSelection> findLastSelection(UserId userId, StepId stepId, TenantId tenantId, DSLContext db) {
        return db.select()
            .from(LAST_SELECTION)
            .where(LastSelectionRepositoryConditions.iamUsernameIs(userId))
            .and(LastSelectionRepositoryConditions.stepIdIs(stepId))
            .and(lastSelectionTenantMatches(tenantId))
            .fetchOptional(row -> lastSelection(
                userId,
                lastSelectedOptionOf(row.get((LAST_SELECTION.OPTION_ID))),
                stepId,
                row.get(LAST_SELECTION.SELECTED_AT).atZone(ZoneId.systemDefault()).toInstant()
            ));
    }

    /**
     * Returns an empty list when the user has no rows; here the step id is read from each row.
     * SELECTED_AT is interpreted in the JVM default time zone, matching the LocalDateTime.now()
     * written by the update helpers.
     */
    static List<LastSelection> findLastSelectionsForUser(UserId userId, TenantId tenantId, DSLContext db) {
        return db.select()
            .from(LAST_SELECTION)
            .where(LastSelectionRepositoryConditions.iamUsernameIs(userId))
            .and(lastSelectionTenantMatches(tenantId))
            .fetch(row -> lastSelection(
                userId,
                lastSelectedOptionOf(row.get(LAST_SELECTION.OPTION_ID)),
                new StepId(row.get(LAST_SELECTION.STEP_ID)),
                row.get(LAST_SELECTION.SELECTED_AT).atZone(ZoneId.systemDefault()).toInstant()
            ));
    }

    /**
     * Kept private, so LastSelectionRepositoryUpdates declares its own copy of this tenant filter.
     */
    private static Condition lastSelectionTenantMatches(TenantId tenantId) {
        return LAST_SELECTION.TENANT_ID.eq(tenantId.tenantId());
    }

    private LastSelectionRepositoryFinds() {
        throw new AssertionError();
    }
}
