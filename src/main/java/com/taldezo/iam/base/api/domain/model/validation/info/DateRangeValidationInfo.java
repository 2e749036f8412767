/*
 * Describes an allowed span of calendar dates with an optional minimum, maximum, or both, created
 * through static factories that reject null bounds. parameters exposes LocalDate objects under
 * "min" and "max". mapify stores each bound as its epoch-day count under the same keys, and
 * demapify turns those counts back into dates.
 */
package com.taldezo.iam.base.api.domain.model.validation.info;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * A value is checked in a range.
 * 
 */
@Getter
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class DateRangeValidationInfo implements ValidationInfo {

    private static final String MIN_KEY = "min";
    private static final String MAX_KEY = "max";

    private final Optional<LocalDate> min;
    private final Optional<LocalDate> max;

    public static DateRangeValidationInfo createForMin(LocalDate min) {
        return new DateRangeValidationInfo(Optional.of(Objects.requireNonNull(min)), Optional.empty());
    }

    public static DateRangeValidationInfo createForMax(LocalDate max) {
        return new DateRangeValidationInfo(Optional.empty(), Optional.of(Objects.requireNonNull(max)));
    }

    public static DateRangeValidationInfo createForRange(LocalDate min, LocalDate max) {
        return new DateRangeValidationInfo(Optional.of(Objects.requireNonNull(min)),
            Optional.of(Objects.requireNonNull(max)));
    }

    @Override
    public String type() {
        return "range";
    }

    @Override
    public Map<String, Object> parameters() {
        final Map<String, Object> result = new HashMap<>();
        min.ifPresent(v -> result.put("min", v));
        max.ifPresent(v -> result.put("max", v));
        return result;
    }

    @Override
    public MapifiedValues mapify() {
        final Map<String, Object> values = new HashMap<>();
        // toEpochDay yields a long day count relative to the epoch, so a date one day after the
        // epoch is stored as 1 and a date before it as a negative number.
        min.ifPresent(v -> values.put(MIN_KEY, v.toEpochDay()));
        max.ifPresent(v -> values.put(MAX_KEY, v.toEpochDay()));
        return new MapifiedValues(values);
    }

    public static DateRangeValidationInfo demapify(final MapifiedValues values) {
        return new DateRangeValidationInfo(values.transformOptional(MIN_KEY, DateRangeValidationInfo::toLocalDate),
            values.transformOptional(MAX_KEY, DateRangeValidationInfo::toLocalDate));
    }

    /**
     * Goes through Number rather than Long, so a day count that comes back as an Integer still
     * converts. A value that is not a Number raises ClassCastException.
     */
    private static LocalDate toLocalDate(final Object value) {
        return LocalDate.ofEpochDay(((Number) value).longValue());
    }

}
