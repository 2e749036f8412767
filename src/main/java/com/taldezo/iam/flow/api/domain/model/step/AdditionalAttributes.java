package com.taldezo.iam.flow.api.domain.model.step;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import lombok.EqualsAndHashCode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

/**
 * Set of additional custom attributes to be attached to a {@link StepResult}.
 * These attributes will be persisted within a {@link FlowSession} and accessible across the entire flow.
 * <p>
 * <b>NOTE:</b> Attributes stored in a {@link FlowSession} are <b>not encrypted</b>. Do not store sensitive user data
 *              here. Use {@link StepResultData} for session-scoped sensitive data.
 * <p>
 * Users of this API should be aware of attribute overrides when handling {@code StepResults}:
 * <ul>
 *   <li>{@code StepResults} accumulate {@code additionalAttributes} from previous steps.</li>
 *   <li>If two attributes share the same key, the newer value will <b>overwrite</b> the older one.</li>
 *   <li>An exception to this rule applies to {@code customAttributes}, which are <b>merged instead of overridden</b>.</li>
 * </ul>
 *
 * @see FlowSession
 * @see StepResult
 * @see StepResultData for session-scoped, <b>encrypted</b> data relevant only to the step, or a series of steps
 *
 * {@snipped :
 * // step 1 adds additional attributes
 * additionalAttributes = new AdditionalAttributes();
 * additionalAttributes.put("firstname", "Alex");
 * additionalAttributes.put("customAttributes", Map.of("flavour", "sweetspot", "cool_attr", "4711"));
 * return success()
 *         .additionalAttributes(additionalAttributes)
 *         .build();
 * }
 * {@snipped :
 * // step 2 adds additional attributes with overlapping attribute names
 * final var previousAdditionalAttributes = previousResult.additionalAttributes();
 * assertTrue(previousAdditionalAttributes.containsKey("firstname"));
 * assertEquals("Alex", previousAdditionalAttributes.get("firstname");
 * final var additionalAttributes = new AdditionalAttributes();
 * additionalAttributes.put("firstname", "Chris");
 * additionalAttributes.put("customAttributes", Map.of("flavour", "umami", "sour", true));
 * return success()
 *         .additionalAttributes(additionalAttributes)
 *         .build();
 * }
 * {@snipped :
 * // step 3 adds nothing, but still has access to additional attributes
 * assertTrue(additionalAttributes.containsKey("firstname"));
 * assertEquals("Chris", additionalAttributes.get("firstname");
 * assertTrue(additionalAttributes.containsKey("customAttributes"));
 * @SuppressWarnings("unchecked")
 * final var customAttributes = (Map<String, Object>) additionalAttributes.get("customAttributes");
 * assertTrue(customAttributes.containsKey("flavour"));
 * assertEquals("umami", customAttributes.get("flavour"));
 * assertTrue(customAttributes.containsKey("cool_attr"));
 * assertEquals("4711", customAttributes.get("cool_attr"));
 * assertTrue(customAttributes.containsKey("sour"));
 * assertEquals(true, customAttributes.get("sour"));
 * return StepResults.success();
 * }
 */
@EqualsAndHashCode
public final class AdditionalAttributes {

    private static final ELogger LOG = ELoggerFactory.getLogger(AdditionalAttributes.class);

    /**
     * allows adding custom attributes as a key-value collections with String keys.
     */
    public static final String CUSTOM_ATTRIBUTES_KEY = "customAttributes";

    /**
     * Invariant: the entry under CUSTOM_ATTRIBUTES_KEY is absent, null or a Map with only String
     * keys. The constructor and put reject anything else with FailureException.
     */
    private final Map<String, Object> attributes;

    /**
     * Creates an empty set of additional attributes.
     */
    public AdditionalAttributes() {
        // HashMap accepts null values, so put(name, null) stores a mapping: containsKey reports it
        // while get returns null.
        this.attributes = new HashMap<>();
    }

    /**
     * Creates a set of additional attributes based on the given {@code attributes} parameter.
     * @param attributes a map of additional attributes to be copied into this set.
     *
     * @throws NullPointerException if {@code attributes} parameter is {@code null}.
     * @throws FailureException if {@code attributes} parameter contains an attribute
     *                          under the {@code CUSTOM_ATTRIBUTES_KEY} key
     *                          and the value under that key is either not a {@code Map},
     *                          or a {@code Map} containing other than String keys.
     *
     * @see #CUSTOM_ATTRIBUTES_KEY
     */
    public AdditionalAttributes(Map<String, Object> attributes) {
        // Validation runs before copying, so a rejected map never yields an instance. A null map
        // fails here with NullPointerException.
        requireValidAttributes(attributes);
        // The copy keeps later caller changes out. The nested custom map is stored as given,
        // neither merged nor copied.
        this.attributes = new HashMap<>(attributes);
    }

    /**
     * Returns the value to which the specified attribute is mapped,
     * or {@code null} if this set contains no mapping for the key.
     *
     * @param attribute the name of the attribute whose associated value is to be returned
     *
     * @see #put 
     */
    public Object get(String attribute) {
        return attributes.get(attribute);
    }

    /**
     * Put an additional attribute. This method allows overriding the value of a previously mapped attribute with
     * the same name, except for attributes under {@code CUSTOM_ATTRIBUTES_KEY}. In that special case, the passed values
     * will be merged into already existing custom attributes.
     *
     * @param attribute a unique name of this attribute.
     *                  Registered attributes are propagated through a flow's current {@link FlowSession}
     *                  and can be used in subsequent steps.
     * @param value the relevant information for that attribute which shall be propagated through the {@link FlowSession}.
     * @return If the attribute key has been used before in previous {@code StepResults}, the previously saved value
     * will be returned and replaced by the new {@code value} parameter.
     * Exceptions are the {@code CUSTOM_ATTRIBUTES_KEY} attributes which are always completed and merged with their
     * previous {@code value}; the previous custom attributes map (or {@code null}) is returned in this case.
     *
     * @throws FailureException if the new value under the {@code CUSTOM_ATTRIBUTES_KEY} key
     *                          is not a {@code Map} or contains a non-String key
     *
     * @see #get
     */
    public Object put(String attribute, Object value) {
        // A null attribute name throws NullPointerException here. The reserved key is never
        // overwritten: its value is merged into the existing custom map.
        if (attribute.equals(CUSTOM_ATTRIBUTES_KEY)) {
            return attributes.put(CUSTOM_ATTRIBUTES_KEY, mergeCustomAttributes(value));
        }
        if (attributes.containsKey(attribute) && Objects.equals(attributes.get(attribute), value)) {
            LOG.debug("Overwriting additional attribute \"" + attribute + "\" from previous step result.");
        }
        return attributes.put(attribute, value);
    }

    private Map<String, Object> mergeCustomAttributes(Object newCustomAttributes) {
        // A null or non-Map value, or any non-String key, fails before anything is stored, so the
        // current custom map stays untouched.
        requireValidCustomAttributes(newCustomAttributes);
        // A fresh map leaves the previous one intact as put's return value, and works even if the
        // stored map is immutable. Example: {flavour=sweetspot, cool_attr=4711} merged with
        // {flavour=umami, sour=true} gives {flavour=umami, cool_attr=4711, sour=true}.
        final var mergedAttributes = new HashMap<>(getCustomAttributes());
        //noinspection unchecked
        mergedAttributes.putAll((Map<String, Object>) newCustomAttributes);
        return mergedAttributes;
    }

    private Map<String, Object> getCustomAttributes() {
        // The cast relies on the invariant on attributes. A missing or null entry reads as an
        // empty map.
        return Optional.ofNullable((Map<String, Object>) attributes.get(CUSTOM_ATTRIBUTES_KEY))
                .orElse(Collections.emptyMap());
    }

    /**
     * Put a custom attribute. This method merges into the previously assigned {@code CUSTOM_ATTRIBUTES_KEY} map
     * (see {@link #put}).
     * @param attribute the name of the attribute
     * @param value the value of the attribute
     *
     * @see #put
     */
    public void putCustomAttribute(String attribute, Object value) {
        // Map.of throws NullPointerException for a null name or value, so neither can be stored
        // this way.
        put(CUSTOM_ATTRIBUTES_KEY, Map.of(attribute, value));
    }

    /**
     * Performs the given action once for each additional attribute in this set, until all attributes
     * have been processed or the action throws an exception.  Exceptions thrown by the
     * action are relayed to the caller.
     *
     * @param action the action to be performed for each attribute name (key) and its value.
     */
    public void forEach(BiConsumer<? super String, ? super Object> action) {
        attributes.forEach(action);
    }

    /**
     * Copy all additional attributes of {@code other} to this instance.
     * @return this instance
     * @throws NullPointerException if {@code other} is {@code null}.
     * @throws FailureException if {@code other} contains an attribute
     *                          under the {@code CUSTOM_ATTRIBUTES_KEY} key
     *                          and the value under that key is either not a {@code Map},
     *                          or a {@code Map} containing other than String keys.
     */
    public AdditionalAttributes putAll(AdditionalAttributes other) {
        // Going through put means other's custom attributes are merged into ours, while other's
        // plain keys replace ours.
        other.forEach(this::put);
        return this;
    }

    public AdditionalAttributes copy() {
        // Rebuilding through the constructor reruns validation. Nested values, including the
        // custom map, are shared with this instance.
        return new AdditionalAttributes(this.asMap());
    }

    /**
     * Return all additional attributes in an unordered {@code Map<String, Object>} map.
     */
    public Map<String, Object> asMap() {
        // Shallow copy: changing the returned map leaves this instance alone, but the nested
        // custom map is the same object.
        return new HashMap<>(attributes);
    }

    /**
     * Return a {@link Set} view of the keys contained in this set.
     * The set is backed by the map, so changes to the map are
     * reflected in the set, and vice-versa.
     */
    public Set<String> keySet() {
        return attributes.keySet();
    }

    /**
     * @return {@code true} if this set contains no additional attributes.
     */
    public boolean isEmpty() {
        return attributes.isEmpty();
    }

    /**
     * @return a collection of additional attributes suitable for logging.
     */
    public String toLoggable() {
        // Only names are listed, never values. Example: firstname plus custom flavour gives
        // [firstname, customAttributes.flavour]. The order follows HashMap iteration.
        return Stream.concat(
                    attributes.keySet().stream()
                        .filter(key -> !key.equals(CUSTOM_ATTRIBUTES_KEY)),
                    getCustomAttributes().keySet().stream()
                        .map(key -> CUSTOM_ATTRIBUTES_KEY + "." + key)
        ).toList().toString();
    }

    @Override
    public String toString() {
        // Unlike toLoggable, this prints every value.
        return attributes.toString();
    }

    private static void requireValidAttributes(Map<String, Object> attributes) {
        Objects.requireNonNull(attributes);
        // A null value under the reserved key passes unchecked and later reads as no custom
        // attributes.
        Optional.ofNullable(attributes.get(CUSTOM_ATTRIBUTES_KEY))
                .ifPresent(AdditionalAttributes::requireValidCustomAttributes);
    }

    private static void requireValidCustomAttributes(Object customAttributes) {
        if (!(customAttributes instanceof Map)) {
            // Always throws, so the cast below only ever sees a Map.
            throwReservedKeyException();
        }
        ((Map<?, ?>) customAttributes).keySet().forEach(key -> {
            // Only keys are checked. Values of any type, including null, are accepted.
            if (!(key instanceof String)) {
                throwReservedKeyException();
            }
        });
    }

    private static void throwReservedKeyException() {
        throw new FailureException(
                String.format("Key \"%s\" is reserved for Custom Additional Attributes", CUSTOM_ATTRIBUTES_KEY));
    }
}
