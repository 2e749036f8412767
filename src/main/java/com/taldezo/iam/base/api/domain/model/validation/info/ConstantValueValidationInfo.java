/*
 * Holds one required value that a property must equal, reported under the type "constant".
 * parameters and the mapified form both carry it under the key "value", so demapify reads back
 * what mapify wrote.
 */
package com.taldezo.iam.base.api.domain.model.validation.info;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;

import java.util.Map;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Creates a validation restriction for a constant value.
 *
 */
@Getter
@RequiredArgsConstructor(staticName = "create")
public final class ConstantValueValidationInfo implements ValidationInfo {

    private static final String VALUE_KEY = "value";

    /**
     * Lombok's null check here makes both create and demapify throw NullPointerException on a null
     * value.
     */
    @NonNull private final Object value;

    @Override
    public String type() {
        return "constant";
    }

    @Override
    public Map<String, Object> parameters() {
        return Map.of(VALUE_KEY, value);
    }

    @Override
    public MapifiedValues mapify() {
        return new MapifiedValues(parameters());
    }

    public static ConstantValueValidationInfo demapify(MapifiedValues values) {
        return new ConstantValueValidationInfo(values.get(VALUE_KEY));
    }

}
