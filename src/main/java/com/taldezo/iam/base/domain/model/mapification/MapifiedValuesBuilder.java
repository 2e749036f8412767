package com.taldezo.iam.base.domain.model.mapification;

import static lombok.AccessLevel.PRIVATE;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.NoArgsConstructor;

@NoArgsConstructor(access = PRIVATE)
public final class MapifiedValuesBuilder {

    /**
     * A later put under the same key overwrites the earlier value.
     */
    private final Map<String, Object> values = new HashMap<>();

    /**
     * Creates a builder to mapify objects of any kind.
     *
     * @return new builder instance
     */
    public static MapifiedValuesBuilder mapifiedValues() {
        return new MapifiedValuesBuilder();
    }

    /**
     * Sets the respective property if the object is present.
     *
     * @param key     for the property
     * @param optional from the actual adapter
     */
    public MapifiedValuesBuilder putIfPresent(final String key, final Optional<?> optional) {
        // An empty optional leaves the key absent instead of storing null.
        optional.ifPresent(value -> this.put(key, value));
        return this;
    }

    /**
     * Puts the value for the given key.  The value can already be a basic type such as string, a number, a boolean
     * or another of the mapified types above.  If the value is nested deeper inside of a map, it must be already
     * mapified as a {@link MapifiedValues}. This is the case if it is nested inside a {@link MapifiedValues#asMap()}
     * for example.
     *
     * @param key   property key for the value
     * @param value the value to put
     */
    public MapifiedValuesBuilder put(final String key, final Object value) {
        // Only the value itself is unwrapped. Collections passed here keep their elements as they
        // are.
        this.values.put(key, unwrapMapified(value));
        return this;
    }

    /**
     * Puts the value as collection if the collection is not empty.
     *
     * @param key         property key for the collection
     * @param collection  the collection to put
     */
    public MapifiedValuesBuilder putIfNotEmpty(final String key, final Collection<?> collection) {
        // An empty collection leaves the key absent, so readers must treat a missing key as empty.
        if (!collection.isEmpty()) {
            // Each element is unwrapped here, because put only unwraps the list object itself.
            this.put(key, collection.stream()
                    .map(MapifiedValuesBuilder::unwrapMapified)
                    .toList());
        }
        return this;
    }

    public MapifiedValues build() {
        return new MapifiedValues(values);
    }

    private static Object unwrapMapified(final Object value) {
        if (value instanceof final MapifiedValues mapifiedValues) {
            return mapifiedValues.asMap();
        } else {
            return value;
        }
    }

}
