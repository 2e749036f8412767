/*
 * Holds four token counts and derives the unused ones. For example, with total 10, active 6,
 * assignedActive 4 and assignedInactive 1, unusedActive is 6-4=2 and unusedInactive is 10-6-1=3.
 */
package com.taldezo.iam.core.misc.impl.persistency.token;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public final class TokenStatistics {

    private final long total;
    private final long active;
    private final long assignedActive;
    private final long assignedInactive;

    public long assignedActive() {
        return assignedActive;
    }

    public long assignedInactive() {
        return assignedInactive;
    }

    public long unusedActive() {
        return active - assignedActive;
    }

    public long unusedInactive() {
        return total - active - assignedInactive;
    }

}
