/*
 * Checks the row count returned by a database update or delete, and throws for any count other
 * than exactly one.
 */
package com.taldezo.iam.base.infrastructure.db;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;

public final class DbUtils {

    public static void assertExactlyOneRecordAffected(int affectedRecords) {
        if (affectedRecords != 1) {
            throw new FailureException("Error while updating / deleting - expected one record to be affected but were "
                    + affectedRecords);
        }
    }

    public static void assertExactlyOneRecordAffectedOrElseHandleExceptions(int affectedRecords,
            RuntimeException notFoundException) {
        // Zero is checked first so the caller's own exception replaces the generic
        // FailureException. Counts of two or more still fail through the generic check.
        if (affectedRecords == 0) {
            throw notFoundException;
        }
        assertExactlyOneRecordAffected(affectedRecords);
    }

    // static util class
    private DbUtils() {
        throw new AssertionError();
    }
}
