/*
 * Describes an allowed span of instants with an optional lower bound, an optional upper bound, or
 * both, built only through the three static factories, which reject null bounds. parameters
 * exposes the bounds as Instant objects under "min" and "max". mapify instead splits each bound
 * into whole epoch seconds and a nanosecond part so it can be stored as plain numbers. demapify
 * rebuilds the instants from those pairs.
 */
package com.taldezo.iam.base.api.domain.model.validation.info;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;

import java.time.Instant;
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
public final class DateAndTimeRangeValidationInfo implements ValidationInfo {

    /**
     * Each bound is stored as two entries, and a bound whose Optional is empty has no entries at
     * all in the mapified form.
     */
    private static final String MIN_SECONDS_KEY = "min_seconds";
    private static final String MIN_NANOS_KEY = "min_nanos";
    private static final String MAX_SECONDS_KEY = "max_seconds";
    private static final String MAX_NANOS_KEY = "max_nanos";

    private final Optional<Instant> min;
    private final Optional<Instant> max;

    public static DateAndTimeRangeValidationInfo createForMin(Instant min) {
        return new DateAndTimeRangeValidationInfo(Optional.of(Objects.requireNonNull(min)), Optional.empty());
    }

    public static DateAndTimeRangeValidationInfo createForMax(Instant max) {
        return new DateAndTimeRangeValidationInfo(Optional.empty(), Optional.of(Objects.requireNonNull(max)));
    }

    public static DateAndTimeRangeValidationInfo createForRange(Instant min, Instant max) {
        return new DateAndTimeRangeValidationInfo(Optional.of(Objects.requireNonNull(min)),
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
        min.ifPresent(v -> {
            // For an instant one and a half seconds after the epoch, this stores 1 under the
            // seconds key and 500000000 under the nanos key.
            values.put(MIN_SECONDS_KEY, v.getEpochSecond());
            values.put(MIN_NANOS_KEY, v.getNano());
        });
        max.ifPresent(v -> {
            values.put(MAX_SECONDS_KEY, v.getEpochSecond());
            values.put(MAX_NANOS_KEY, v.getNano());
        });
        return new MapifiedValues(values);
    }

    public static DateAndTimeRangeValidationInfo demapify(final MapifiedValues values) {
        return new DateAndTimeRangeValidationInfo(
            demapifyInstant(values.getOptional(MIN_SECONDS_KEY), values.getOptional(MIN_NANOS_KEY)),
            demapifyInstant(values.getOptional(MAX_SECONDS_KEY), values.getOptional(MAX_NANOS_KEY)));
    }

    /**
     * Returns empty when there is no seconds entry. When seconds exist but nanos do not,
     * orElseThrow raises NoSuchElementException. Both are read as Number, so stored Integer or
     * Long values both convert.
     */
    private static Optional<Instant> demapifyInstant(final Optional<Number> seconds, final Optional<Number> nanos) {
        if (seconds.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(Instant.ofEpochSecond(seconds.get().longValue(), nanos.orElseThrow().longValue()));
    }

}
