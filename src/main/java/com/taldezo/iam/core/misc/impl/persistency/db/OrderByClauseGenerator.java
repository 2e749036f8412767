/*
 * Turns a SortOrder into the body of an SQL ORDER BY clause, without the keyword itself. It walks
 * the criteria in order and appends one "column direction" term per recognised criterion, with
 * terms separated by commas. Context-data criteria use their attribute name as the column, while
 * the three handled user attributes map to column names supplied by the DatabaseUserPersister. Any
 * other criterion is logged as a warning and skipped, so the result may be empty.
 */
package com.taldezo.iam.core.misc.impl.persistency.db;

import com.taldezo.iam.core.misc.persistency.ContextDataSortOrderCriterion;
import com.taldezo.iam.core.misc.persistency.SortOrder;
import com.taldezo.iam.core.misc.persistency.SortOrderCriterion;
import com.taldezo.iam.core.misc.persistency.UserSortOrderEntry;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;

public class OrderByClauseGenerator {

    private static final ELogger LOG = ELoggerFactory.getLogger(OrderByClauseGenerator.class);

    /**
     * Source of the column names for the fixed user attributes.
     */
    private final DatabaseUserPersister databaseUserPersister;

    public OrderByClauseGenerator(final DatabaseUserPersister databaseUserPersister) {
        this.databaseUserPersister = databaseUserPersister;
    }

    /**
     * Returns the builder so callers can keep appending. For criteria [USERNAME, then context
     * attribute "dept"], the result reads "<username column> <dir1>, dept <dir2>", where each
     * direction text comes from getDatabaseRepresentation.
     */
    public StringBuilder createOrderByClause(final SortOrder sortOrder) {
        final StringBuilder query = new StringBuilder();
        // Becomes false only after a term has been written, so a skipped leading criterion does
        // not leave a stray leading comma.
        boolean isFirstEntry = true;

        for (final SortOrderCriterion entry : sortOrder.getSortOrderCriteria()) {
            if (entry instanceof ContextDataSortOrderCriterion) {
                // The attribute name goes into the clause verbatim as the column name.
                appendSingleOrderByClause(query, ((ContextDataSortOrderCriterion) entry).getAttributeName(), entry, isFirstEntry);
                isFirstEntry = false;
                continue;
            }
            if (entry instanceof UserSortOrderEntry) {
                switch (((UserSortOrderEntry) entry).getUserAttribute()) {
                    case USERNAME:
                        appendSingleOrderByClause(query, databaseUserPersister.getColUserName(), entry, isFirstEntry);
                        isFirstEntry = false;
                        // Continues the outer loop, skipping the warning branches below.
                        continue;
                    case LATEST_SUCCESSFUL_LOGIN:
                        appendSingleOrderByClause(query, databaseUserPersister.getColLatestSuccessfulLogin(), entry, isFirstEntry);
                        isFirstEntry = false;
                        continue;
                    case LOCKED:
                        appendSingleOrderByClause(query, databaseUserPersister.getColUserLocked(), entry, isFirstEntry);
                        isFirstEntry = false;
                        continue;
                    default:
                        // developer error
                        LOG.warn(LogTypes.DATABASE_ACCESS, "Tried to sort after \"" + entry + "\" which is not defined explicitly as a non-context data " +
                                "field.");
                }
            } else {
                LOG.warn(LogTypes.DATABASE_ACCESS, "Tried to sort after \"" + entry + "\" which is not a context data field nor an explicit exception " +
                        "(user sort order entry).");
            }
        }

        return query;
    }

    /**
     * Writes ", " before every term except the first, then the column, a space and the direction's
     * database text.
     */
    private void appendSingleOrderByClause(final StringBuilder query, final String columnName, final SortOrderCriterion sortOrderCriterion,
                                           final boolean isFirstEntry) {
        if (!isFirstEntry) {
            query.append(", ");
        }

        query.append(columnName);
        query.append(' ');
        query.append(sortOrderCriterion.getSortDirection().getDatabaseRepresentation());
    }
}
