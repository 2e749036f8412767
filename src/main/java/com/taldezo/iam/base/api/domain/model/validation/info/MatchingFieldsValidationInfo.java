/*
 * Names two fields whose values must match, reported under the type "matching-fields". parameters
 * and the mapified form are the same two-entry map of the field names, and demapify reads them
 * back by the same keys.
 */
package com.taldezo.iam.base.api.domain.model.validation.info;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;

import java.util.Map;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Creates a validation restriction for two field values.
 * 
 */
@Getter
@RequiredArgsConstructor(staticName = "create")
public final class MatchingFieldsValidationInfo implements ValidationInfo {

    private static final String FIRST_FIELD_KEY = "firstField";
    private static final String SECOND_FIELD_KEY = "secondField";

    /**
     * Lombok's null checks make create throw NullPointerException for a null name, and demapify
     * throws it too when either key yields null.
     */
    @NonNull private final String firstField;
    @NonNull private final String secondField;

    @Override
    public String type() {
        return "matching-fields";
    }

    @Override
    public Map<String, Object> parameters() {
        return Map.of(
            FIRST_FIELD_KEY, firstField,
            SECOND_FIELD_KEY, secondField);
    }

    @Override
    public MapifiedValues mapify() {
        return new MapifiedValues(parameters());
    }

    public static MatchingFieldsValidationInfo demapify(final MapifiedValues values) {
        return new MatchingFieldsValidationInfo(
            values.<String>get(FIRST_FIELD_KEY),
            values.<String>get(SECOND_FIELD_KEY));
    }

}
