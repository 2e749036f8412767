package com.taldezo.iam.base.domain.model.mapification;

import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.misc.data.OptionalString;
import com.taldezo.iam.base.misc.util.Base64Util;

import java.lang.reflect.InvocationTargetException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import lombok.experimental.UtilityClass;

/**
 * Utility methods for mapification of different types.
 */
@UtilityClass
public class MapificationUtils {

    /**
     * Key strings are part of the stored format. Renaming them stops values written earlier from
     * being read back.
     */
    public static final String ENUM_NAME_KEY = "enumName";
    private static final String SECOND_KEY = "second";
    private static final String NANO_KEY = "nano";
    private static final String CLASSNAME_KEY = "class";
    private static final String HAS_VALUE_KEY = "hasValue";
    private static final String VALUE_KEY = "value";
    private static final String EPOCH_DAYS_KEY = "days";
    private static final String BYTES_KEY = "bytes";

    /**
     * Mapifies a whole collection of objects using the provided mapifier function for each object in the collection. The
     * result is a collection with all mapified objects.
     *
     * @param collection to mapify
     * @param mapifier   function to mapify a single object
     * @return mapified object
     */
    public static <T> List<Object> mapifyCollection(final Collection<T> collection, final Function<T, Object> mapifier) {
        // Keeps the order of the collection. The result is an unmodifiable list.
        return collection.stream().map(mapifier).toList();
    }

    /**
     * Turns the provided {@link Duration} to a {@link MapifiedValues}.
     *
     * @param duration to mapify
     * @return mapified values for the duration
     */
    public static MapifiedValues mapifyDuration(final Duration duration) {
        // Seconds may be negative, but nano is always 0 to 999,999,999. For example, minus half a
        // second is stored as second -1 and nano 500000000.
        return mapifiedValues()
                .put(SECOND_KEY, duration.getSeconds())
                .put(NANO_KEY, duration.getNano())
                .build();
    }

    /**
     * Demapifies the {@link MapifiedValues} to an {@link Duration}.
     *
     * @param values to demapify
     * @return corresponding duration
     */
    public static Duration demapifyDuration(final MapifiedValues values) {
        // Both numbers go through toLong because the stored number type may differ from the one
        // written, such as int versus long.
        return Duration.ofSeconds(values.simpleValue(SECOND_KEY, MapificationUtils::toLong), values.simpleValue(NANO_KEY, MapificationUtils::toLong));
    }

    /**
     * Turns the provided {@link Instant} to a {@link MapifiedValues}.
     *
     * @param instant to mapify
     * @return mapified values for the instant
     */
    public static MapifiedValues mapifyInstant(final Instant instant) {
        // Same key layout as a duration. For example, 1.5 seconds after the epoch is stored as
        // second 1 and nano 500000000.
        return mapifiedValues()
                .put(SECOND_KEY, instant.getEpochSecond())
                .put(NANO_KEY, instant.getNano())
                .build();
    }

    /**
     * Demapifies the {@link MapifiedValues} to an {@link Instant}.
     *
     * @param values to demapify
     * @return corresponding instant
     */
    public static Instant demapifyInstant(final MapifiedValues values) {
        return Instant.ofEpochSecond(values.simpleValue(SECOND_KEY, MapificationUtils::toLong), values.simpleValue(NANO_KEY, MapificationUtils::toLong));
    }

    /**
     * Mapifies the provided raw map by mapifying all its values using the provided mapifier.
     *
     * @param map      map to mapify
     * @param mapifier for every value in the map
     * @return mapified map
     */
    public static MapifiedValues mapifyMap(final Map<String, Object> map, final Function<Object, MapifiedValues> mapifier) {
        // Each mapped value is unwrapped by put into its raw map form.
        final var result = mapifiedValues();
        for (final var entry : map.entrySet()) {
            result.put(entry.getKey(), mapifier.apply(entry.getValue()));
        }

        return result.build();
    }

    /**
     * Demapifies the previously mapified {@link MapifiedValues map} by demapifing all its values using the provided demapifier.
     *
     * @param object   raw object to demapify
     * @param demapifier for every value in the map
     * @return demapified map
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> demapifyMap(final Object object, final Function<MapifiedValues, Object> demapifier) {
        final var result = new HashMap<String, Object>();

        // The cast is unchecked. Every value must be a nested map, as written by mapifyMap.
        final var mapified = (Map<String, Map<String, Object>>) object;
        mapified.forEach((key, value) -> result.put(key, demapifier.apply(new MapifiedValues(value))));

        return result;
    }

    public static long toLong(final Object rawNumber) {
        // Accepts any Number. Fractional values are truncated by longValue().
        return ((Number) rawNumber).longValue();
    }

    /**
     * De-mapifies an enum given a {@link MapifiedValues}.
     *
     * @param values raw mapified enum as a map
     * @return de-mapified enum
     */
    public static <T> T demapifyEnum(final MapifiedValues values) {
        // Needs both the enum name and the class name, as written by mapifyEnum.
        return demapifyEnumOfClassname(values.get(ENUM_NAME_KEY), values.get(CLASSNAME_KEY));
    }

    /**
     * Demapifies an enum given its name and the FQN of its enclosing enum class.
     *
     * @param v          enum name
     * @param className  enclosing enum class FQN
     * @return           demapified enum
     */
    public static <T> T demapifyEnumOfClassname(final String v, final String className) {
        try {
            // An unknown class name surfaces as a FailureException.
            final var clazz = (Class<T>) Class.forName(className);
            return demapifyEnumOfClass(v, clazz);
        } catch (final ClassNotFoundException e) {
            throw new FailureException(e);
        }
    }

    /**
     * Demapifies an enum given its name and the enum class.
     *
     * @param v      enum name
     * @param clazz  enum class
     * @return       demapified enum
     */
    public static <T> T demapifyEnumOfClass(final String v, final Class<T> clazz) {
        try {
            // Uses the enum's public static valueOf(String), so invoke gets a null receiver.
            final var valueOf = clazz.getMethod("valueOf", String.class);

            // An unknown constant name makes valueOf throw, which arrives wrapped in
            // InvocationTargetException and becomes a FailureException.
            return (T) valueOf.invoke(null, v);
        } catch (final NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new FailureException(e);
        }
    }

    /**
     * Stores name() rather than toString() so that valueOf can resolve it again.
     */
    public static MapifiedValues mapifyEnum(final Enum<?> object) {
        return MapifiedValuesBuilder.mapifiedValues()
                    .put(MapificationUtils.ENUM_NAME_KEY, object.name())
                    .put(MapificationUtils.CLASSNAME_KEY, object.getClass().getName())
                    .build();

    }

    public static MapifiedValues mapifyOptionalString(final OptionalString value) {
        // hasValue is stored separately because the value key is omitted when the value is null.
        return MapifiedValuesBuilder.mapifiedValues()
                .put(HAS_VALUE_KEY, value.hasValue())
                .putIfPresent(VALUE_KEY, Optional.ofNullable(value.value()))
                .build();
    }

    public static OptionalString demapifyOptionalString(final MapifiedValues values) {
        // A missing value key is restored as null.
        return new OptionalString(values.simpleValue(HAS_VALUE_KEY, Boolean.class::cast), values.<String>getOptional(VALUE_KEY).orElse(null));
    }

    public static MapifiedValues mapifyDate(final Date dateValue) {
        // Date has millisecond precision, so nano is always a multiple of 1,000,000.
        return mapifyInstant(dateValue.toInstant());
    }

    public static Date demapifyDate(final MapifiedValues values) {
        return Date.from(demapifyInstant(values));
    }

    public static MapifiedValues mapifyLocalDate(final LocalDate localDateValue) {
        // Stored as a day count from the ISO epoch. Dates before the epoch give negative counts.
        return mapifiedValues()
                .put(EPOCH_DAYS_KEY, localDateValue.toEpochDay())
                .build();
    }

    public static LocalDate demapifyLocalDate(final MapifiedValues values) {
        return LocalDate.ofEpochDay(values.simpleValue(EPOCH_DAYS_KEY, MapificationUtils::toLong));
    }


    public static MapifiedValues mapifyByteArray(final byte[] bytes) {
        // Stored as a Base64 string so the mapified form holds only simple values.
        return mapifiedValues()
                .put(BYTES_KEY, Base64Util.encodeToString(bytes))
                .build();
    }

    public static byte[] demapifyByteArray(final MapifiedValues values) {
        return Base64Util.decode(values.get(BYTES_KEY));
    }

    public static MapifiedValues mapifyUnixTimestamp(final Instant instant) {
        // Only whole seconds are kept. For example, 1.9 seconds after the epoch is stored as 1.
        return mapifiedValues()
                .put(SECOND_KEY, instant.getEpochSecond())
                .build();
    }

    public static Instant demapifyUnixTimestamp(final MapifiedValues values) {
        // Also reads values written by mapifyInstant, since the key is shared, but drops their
        // nano part.
        return Instant.ofEpochSecond(values.simpleValue(SECOND_KEY, MapificationUtils::toLong));
    }


}
