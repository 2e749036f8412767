/*
 * Holds one TAN challenge: a uid, the index positions being asked for, and an optional list id,
 * with Lombok @Data generating accessors, equals, hashCode and toString.
 */
package com.taldezo.iam.core.misc.impl.tanserver;

import com.taldezo.iam.core.misc.tanserver.service.TanServiceChallenge;

import jakarta.annotation.Nullable;

import java.util.Objects;

import lombok.Data;
import lombok.NonNull;

@Data
public final class SimpleTanServiceChallenge implements TanServiceChallenge {

    @NonNull
    private final String uid;

    @NonNull
    private final int[] challengeIndexPositions;

    @Nullable
    private final String listId;

    public SimpleTanServiceChallenge(String uid, int[] indexPositions, @Nullable String listId) {
        this.uid = Objects.requireNonNull(uid, "uid null");
        // Copies the array so that later writes to the caller's array do not change this
        // challenge.
        this.challengeIndexPositions = Objects.requireNonNull(indexPositions, "indexPositions null").clone();
        this.listId = listId;
    }

}
