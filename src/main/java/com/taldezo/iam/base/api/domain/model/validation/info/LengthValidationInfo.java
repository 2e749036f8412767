/*
 * Describes an allowed length range with an optional minimum, maximum, or both, under the type
 * "length". Because mapify reuses parameters, the stored form has the same "min" and "max" keys as
 * the reported parameters, and demapify reads them back into the Optionals.
 */
package com.taldezo.iam.base.api.domain.model.validation.info;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Creates a validation restriction either for a minimum or maximum length or both.
 *
 */
@Getter
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class LengthValidationInfo implements ValidationInfo {

    private static final String MIN_VALUE_KEY = "min";
    private static final String MAX_VALUE_KEY = "max";

    private final Optional<Integer> min;
    private final Optional<Integer> max;

    /**
     * The int arguments are boxed into the Optional, so a present bound is never null. For
     * example, createForRange(3, 20) reports the parameters {min=3, max=20}.
     */
    public static LengthValidationInfo createForMin(int min) {
        return new LengthValidationInfo(Optional.of(min), Optional.empty());
    }

    public static LengthValidationInfo createForMax(int max) {
        return new LengthValidationInfo(Optional.empty(), Optional.of(max));
    }

    public static LengthValidationInfo createForRange(int min, int max) {
        return new LengthValidationInfo(Optional.of(min), Optional.of(max));
    }

    @Override
    public String type() {
        return "length";
    }

    @Override
    public Map<String, Object> parameters() {
        final Map<String, Object> result = new HashMap<>();
        // An empty bound leaves its key out entirely, so createForMin(3) yields only {min=3}.
        min.ifPresent(v -> result.put(MIN_VALUE_KEY, v));
        max.ifPresent(v -> result.put(MAX_VALUE_KEY, v));
        return result;
    }

    @Override
    public MapifiedValues mapify() {
        return new MapifiedValues(parameters());
    }

    public static LengthValidationInfo demapify(final MapifiedValues values) {
        return new LengthValidationInfo(values.getOptional(MIN_VALUE_KEY), values.getOptional(MAX_VALUE_KEY));
    }

}
