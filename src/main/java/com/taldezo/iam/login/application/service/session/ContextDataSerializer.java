/*
 * Turns the entries of a context-data map into JSON strings and packs them into one KeyMultiValue,
 * and reads such strings back into a map. Each JSON string carries the entry key, a type
 * identifier and the value as text. The type comes from the first converter in SERIALIZERS whose
 * class accepts the value, and reading picks the converter by that identifier. An entry that is
 * null, of an unknown type, fails its key filter, or fails conversion or JSON coding is logged and
 * dropped, so the rest of the call still goes ahead.
 */
package com.taldezo.iam.login.application.service.session;

import com.taldezo.iam.base.misc.json.JsonCoding;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.google.common.annotations.VisibleForTesting;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

/**
 * Component for serializing context data, i.e., data that has been collected in a login state and should be stored
 * in the session ticket.
 */
public class ContextDataSerializer {

    private static final ELogger LOG = ELoggerFactory.getLogger(ContextDataSerializer.class);

    /**
     * BASIC_ISO_DATE writes a date as yyyyMMdd with no separators, and LOCALDATE parses it back
     * with the same formatter.
     */
    private static final DateTimeFormatter LOCALDATE_FORMATTER = DateTimeFormatter.BASIC_ISO_DATE;

    private static final Serializer<String> STRING = new Serializer<>(
        String.class,
        "STRING",
        String::toString,
        Object::toString
    );

    private static final Serializer<Integer> INTEGER = new Serializer<>(
        Integer.class,
        "INTEGER",
        Object::toString,
        Integer::parseInt
    );

    private static final Serializer<Long> LONG = new Serializer<>(
        Long.class,
        "LONG",
        Object::toString,
        Long::parseLong
    );

    private static final Serializer<Boolean> BOOLEAN = new Serializer<>(
        Boolean.class,
        "BOOLEAN",
        Object::toString,
        Boolean::parseBoolean
    );

    /**
     * A Date is stored as epoch milliseconds: a Date whose getTime() is 1500 becomes "1500" and is
     * read back as new Date(1500).
     */
    private static final Serializer<Date> DATE = new Serializer<>(
        Date.class,
        "DATE",
        d -> Long.toString(d.getTime()),
        s -> new Date(Long.parseLong(s))
    );

    private static final Serializer<LocalDate> LOCALDATE = new Serializer<>(
        LocalDate.class,
        "LOCALDATE",
        LOCALDATE_FORMATTER::format,
        s -> LocalDate.parse(s, LOCALDATE_FORMATTER)
    );

    /**
     * Order and identifiers matter. Serializing takes the first entry whose class is assignable
     * from the value's class, so a subclass of Date is stored as DATE and comes back as a plain
     * Date. Deserializing takes the first entry with an equal identifier, so identifiers must stay
     * unique.
     */
    private static final List<Serializer<?>> SERIALIZERS = List.of(STRING, INTEGER, LONG, BOOLEAN, DATE, LOCALDATE);

    /**
     * Serializes all context-data entries into a key-multi-value.
     * @param kmvKey the key to use for the returned key-multi-value.
     * @param contextDataMap the context-data collected in a login session.
     * @param contextDataKeyMatcher a filter on the keys of the context-data entry. Only passing keys are serialized.
     * @return the serialized (and filtered) context-data entries as a key-multi-value, or empty if no usable context-data
     *         entry passed the filter and could be serialized.
     */
    public Optional<KeyMultiValue> serializeContextData(String kmvKey, Map<String, Object> contextDataMap,
                                                        Predicate<String> contextDataKeyMatcher) {
        // The key filter runs before any conversion, and entries that fail to convert become empty
        // Optionals that are discarded. The values keep the iteration order of the given map.
        List<String> values = contextDataMap.entrySet().stream()
            .filter(e -> contextDataKeyMatcher.test(e.getKey()))
            .map(e -> serializeValue(e.getKey(), e.getValue()))
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(Collectors.toList());

        // Returns empty rather than a KeyMultiValue with no values, so a caller can skip storing
        // it.
        if (values.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(new KeyMultiValue(kmvKey, values));
    }

    /**
     * Deserializes context-data entries [key + value] from a user-ticket.
     * @param kmv the KeyMultiValue which should contain some context-data entries.
     * @param contextDataKeyMatchers a filter on the keys of the context-data entry. Only passing keys are deserialized.
     * @return the filtered and deserialized context-data entries in the KeyMultiValue.
     */
    public Map<String, Object> deserializeContextData(KeyMultiValue kmv, Predicate<String> contextDataKeyMatchers) {
        // Collectors.toMap throws IllegalStateException when two stored entries share a key, so a
        // duplicate key fails the whole call instead of one entry being dropped.
        return Arrays.stream(kmv.getValues())
            .map(v -> deserializeValue(v, contextDataKeyMatchers))
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    @VisibleForTesting
    Optional<String> serializeValue(String key, Object value) {
        // A null value has no class to match, and canSerialize would throw on o.getClass(), so
        // null is dropped here.
        if (value == null) {
            return Optional.empty();
        }

        for (Serializer<?> s : SERIALIZERS) {
            if (s.canSerialize(value)) {
                return serializeUsing(s, key, value);
            }
        }

        LOG.debug("Cannot store context data with key " + LogUtil.quote(key) + " in session ticket. "
            + "Unable to serialize type " + value.getClass().getName());
        return Optional.empty();
    }

    /**
     * Converts the value to text, then wraps it with the key and the serializer identifier. For
     * key "age" and Integer 42 this builds an entry with key "age", type "INTEGER" and value "42"
     * before JSON encoding.
     */
    private Optional<String> serializeUsing(Serializer<?> serializer, String key, Object value) {
        String serializedValue;
        try {
            serializedValue = serializer.serialize(value);
        } catch (RuntimeException e) {
            LOG.warn(LogTypes.ILLEGAL_ARGUMENT, "Unable to serialize context data value with key "
                    + LogUtil.quote(key) + " and type " + value.getClass().getName() + ": " + e.getMessage());
            return Optional.empty();
        }

        // tryToJson reports failure as an empty Optional, which is logged and returned as is, so
        // the entry is skipped.
        Optional<String> json = JsonCoding.tryToJson(
            new SerializedEntry(key, serializer.getIdentifier(), serializedValue)
        );
        if (json.isEmpty()) {
            LOG.warn(LogTypes.ILLEGAL_ARGUMENT, "Unable to serialize context data with key " + LogUtil.quote(key)
                + "; ignoring this entry.");
        }
        return json;
    }

    @VisibleForTesting
    Optional<Map.Entry<String, Object>> deserializeValue(String string, Predicate<String> contextDataKeyMatchers) {
        Optional<SerializedEntry> optionalSerializedEntry = JsonCoding.tryFromJsonTo(string, SerializedEntry.class);
        // The raw string may hold credentials, so the warning leaves it out and only the debug log
        // carries a log-safe quote of it.
        if (optionalSerializedEntry.isEmpty()) {
            // could contain credentials; so we don't output it in cleartext
            LOG.warn(LogTypes.ILLEGAL_ARGUMENT, "Error while deserializing context data." + " Ignoring this entry.");
            LOG.debug("Error while deserializing context data; ignoring this entry: " + LogUtil.logSafeQuote(string));
            return Optional.empty();
        }

        SerializedEntry serializedEntry = optionalSerializedEntry.get();
        // All three fields must be present. The value is reported only as null or non-null so that
        // its content never reaches the warning log.
        if (serializedEntry.getKey() == null || serializedEntry.getType() == null || serializedEntry.getValue() == null) {
            // quote everything (can be used for a json-injection), but do not log the value itself
            LOG.warn(LogTypes.ILLEGAL_ARGUMENT, String.format("Missing attribute while deserializing context data;" +
                    " ignoring entry with key %s, type %s and value %s",
                LogUtil.quote(serializedEntry.getKey()), LogUtil.quote(serializedEntry.getType()),
                    nullOrNotNull(serializedEntry.getValue())
                )
            );
            return Optional.empty();
        }

        // The key filter can only run here, after parsing, because the key is stored inside the
        // JSON.
        if (!contextDataKeyMatchers.test(serializedEntry.getKey())) {
            LOG.debug("Ignoring context-data entry for " + LogUtil.logSafeQuote(serializedEntry.getKey())
                + " because it does not match any of the configured fields.");
            return Optional.empty();
        }

        // Identifiers are compared with equals, so "integer" does not match "INTEGER" and falls
        // through to the unknown-type branch.
        for (Serializer<?> s : SERIALIZERS) {
            if (s.canDeserialize(serializedEntry.getType())) {
                return deserializeUsing(s, serializedEntry);
            }
        }

        LOG.warn(LogTypes.ILLEGAL_ARGUMENT, "Unable to read context data value from ticket; unknown data type; ignoring.");
        LOG.debug("Unable to read context data value from ticket; unknown data type; ignoring: " + LogUtil.logSafeQuote(string));
        return Optional.empty();
    }

    private Optional<Map.Entry<String, Object>> deserializeUsing(Serializer<?> serializer, SerializedEntry serializedEntry) {
        try {
            // A parse failure such as type "INTEGER" with value "abc" throws
            // NumberFormatException, which is caught below. BOOLEAN never fails, because
            // Boolean.parseBoolean yields false for any text other than "true" in any case.
            Object deserializedValue = serializer.deserialize(serializedEntry.getValue());
            return Optional.of(Map.entry(serializedEntry.getKey(), deserializedValue));
        } catch (RuntimeException e) {
            LOG.warn(LogTypes.ILLEGAL_ARGUMENT, "Unable to deserialize context data value from ticket of type "
                    + serializer.getSerializableClass().getName() + " : " + e.getMessage());
            LOG.debug("Unable to deserialize context data value from ticket of type "
                + serializer.getSerializableClass().getName() + " with value " + LogUtil.quote(serializedEntry.getValue())
                + ": " + e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Quotes only whether a value is present, so the value itself stays out of the logs.
     */
    private static String nullOrNotNull(String value) {
        return value == null ? LogUtil.quote("null") : LogUtil.quote("non-null");
    }

    /**
     * Pairs a Java class with the identifier written to the ticket and the functions that convert
     * values to and from text.
     */
    @FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
    @AllArgsConstructor
    private static class Serializer<T> {
        @Getter
        Class<T> serializableClass;
        @Getter
        String identifier;
        Function<T, String> serializer;
        Function<String, T> deserializer;

        public boolean canSerialize(Object o) {
            // isAssignableFrom also accepts subclasses of serializableClass, which is why the
            // order of SERIALIZERS matters.
            return serializableClass.isAssignableFrom(o.getClass());
        }

        public boolean canDeserialize(String id) {
            return identifier.equals(id);
        }

        public String serialize(Object o) throws IllegalArgumentException {
            // The cast throws ClassCastException for a value of another type, so canSerialize must
            // have passed first.
            return serializer.apply(serializableClass.cast(o));
        }

        public T deserialize(String s) throws IllegalArgumentException {
            return deserializer.apply(s);
        }
    }

    /**
     * An entry stored as JSON in a ticket. The type needs to be known, so the value can be parsed correctly.
     */
    @Setter
    @Getter
    @AllArgsConstructor
    @NoArgsConstructor
    private static class SerializedEntry {
        private String key;
        private String type;
        private String value;
    }
}
