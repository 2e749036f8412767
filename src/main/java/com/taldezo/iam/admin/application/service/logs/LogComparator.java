/*
 * Compares two log entries by the single property chosen in sortBy, then flips the sign when the
 * order is descending. compare dispatches to one of three helpers, each returning a negative, zero
 * or positive value.
 */
package com.taldezo.iam.admin.application.service.logs;

import com.taldezo.iam.common.domain.model.logs.Log;
import com.taldezo.iam.common.domain.model.logs.LogSignatureVerification;

import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import lombok.AllArgsConstructor;

/**
 * Helper class used to sort a list of {@link Log} objects against a specified {@link LogSort} and either ascending or descending.
 */
@AllArgsConstructor
class LogComparator implements Comparator<Log> {
    private final LogSort sortBy;
    private final boolean ascending;

    @Override
    public int compare(Log first, Log second) {
        // If sortBy matches no branch, as with NONE, every pair compares as 0, so a stable sort
        // keeps file order.
        int comparison = 0;

        if (sortBy == LogSort.TIMESTAMP) {
            comparison = compareDate(first.getTimestamp(), second.getTimestamp());
        }
        if (sortBy == LogSort.MESSAGE) {
            comparison = compareMessage(first.getMessageLines(), second.getMessageLines());
        }
        if (sortBy == LogSort.SIGNATURE) {
            comparison = compareSingature(first.getSignatureVerification(), second.getSignatureVerification());
        }

        // For example, a helper result of 3 with ascending false becomes -3, reversing the order.
        return comparison * (ascending ? 1 : -1);
    }

    private int compareDate(Date first, Date second) {
        if (first == null && second == null) {
            return 0;
        } else {
            // A null timestamp sorts after any non-null one when ascending, and before it when
            // descending.
            if (first == null) {
                return 1;
            }
            if (second == null) {
                return -1;
            }
            return first.compareTo(second);
        }
    }

    private int compareMessage(List<String> firstList, List<String> secondList) {
        int comparison = 0;
        Iterator<String> first = firstList.iterator();
        Iterator<String> second = secondList.iterator();
        // Stops at the first differing line; if one list is a prefix of the other, such as ["a"]
        // and ["a","b"], they compare equal.
        while (first.hasNext() && second.hasNext() && comparison == 0) {
            comparison = first.next().compareToIgnoreCase(second.next());
        }
        return comparison;
    }

    private int compareSingature(LogSignatureVerification first, LogSignatureVerification second) {
        // The ordering is whatever LogSignatureVerification's compareTo defines.
        return first.compareTo(second);
    }
}
