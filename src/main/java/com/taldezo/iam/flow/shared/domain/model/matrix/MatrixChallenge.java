/*
 * Immutable value holding a pending matrix or index challenge: an optional list id and the ordered
 * challenge labels to be answered. It exposes the labels as step result data elements and converts
 * itself to and from mapified values for storage.
 */
package com.taldezo.iam.flow.shared.domain.model.matrix;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.api.domain.model.step.StepResultDataCollection;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;
import lombok.Singular;
import lombok.Value;

@Value
@Builder
public class MatrixChallenge implements StepResultDataCollection<String>, Mapifiable {

    /**
     * mapify leaves out this key when the list is empty, so a value with listId null and
     * challenges ["A1","C3"] maps to only this entry.
     */
    private static final String CHALLENGES_KEY = "challenges";

    private static final String LIST_ID_KEY = "listId";

    @Nullable
    String listId;

    @Singular
    @NonNull
    List<String> challenges;

    @Override
    public Collection<String> getElements() {
        return challenges;
    }

    @Override
    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues()
                .putIfPresent(LIST_ID_KEY, Optional.ofNullable(listId))
                .putIfNotEmpty(CHALLENGES_KEY, challenges.stream().toList())
                .build();
    }

    /**
     * Reads back what mapify wrote, turning an absent list id into null.
     */
    public static MatrixChallenge demapify(MapifiedValues values) {
        return new MatrixChallenge(
                (String) values.getOptional(LIST_ID_KEY).orElse(null),
                values.getList(CHALLENGES_KEY));
    }
}
