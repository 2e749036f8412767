/*
 * Immutable string-to-string session attribute. Every factory path drops entries whose key or
 * value is null or empty before the map is frozen with Map.copyOf. Merging delegates to
 * IamMaps.mergeMaps with a callback that logs replaced keys, then rebuilds through the same
 * filtering factory. mapify, demapify and deserializeSessionAttribute convert to and from other
 * representations using that filter.
 */
package com.taldezo.iam.login.domain.model.attribute;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.misc.collection.IamMaps;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionScopedFlowAttribute;
import com.google.common.base.Strings;

import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;

/**
 * Simple {@code Map<String, String>} session attribute. Allow strings to have a unique type.
 */
@EqualsAndHashCode
@Value
@ToString
public class AdditionalPasswordCheckAttributes implements UserSessionScopedFlowAttribute<AdditionalPasswordCheckAttributes> {

    private static final ELogger LOG = ELoggerFactory.getLogger(AdditionalPasswordCheckAttributes.class);

    Map<String, String> attributes;

    /**
     * Filtering runs before Collectors.toMap and Map.copyOf, both of which throw on null values.
     * For example, {"a":"1","b":"","":"x"} becomes {"a":"1"}.
     */
    public static AdditionalPasswordCheckAttributes additionalPasswordCheckAttributes(Map<String, String> rawAttributes) {
        return new AdditionalPasswordCheckAttributes(
                rawAttributes.entrySet().stream().filter(nonEmptyKeyAndValue()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
    }

    private AdditionalPasswordCheckAttributes(Map<String, String> rawAttributes) {
        // Map.copyOf yields an unmodifiable map, so the held attributes cannot change after
        // construction.
        attributes = Map.copyOf(rawAttributes);
    }

    public MapifiedValues mapify() {
        return new MapifiedValues(attributes.entrySet().stream().filter(nonEmptyKeyAndValue()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
    }

    @Override
    public AdditionalPasswordCheckAttributes copyAttribute() {
        // Uses the constructor directly, skipping the filter, because the held map has already
        // passed it.
        return new AdditionalPasswordCheckAttributes(attributes);
    }

    @Override
    public AdditionalPasswordCheckAttributes mergeWith(AdditionalPasswordCheckAttributes newAttribute) {
        // The merged map goes back through the factory, so any empty entries from either side are
        // dropped again.
        Map<String, String> result = IamMaps.mergeMaps(this.attributes, newAttribute.getAttributes(), this::logWhenOverriding);
        return additionalPasswordCheckAttributes(result);
    }

    /**
     * Only the key is logged, not its value.
     */
    private void logWhenOverriding(String key) {
        LOG.debug("Replacing attribute for key [" + key + "]");
    }

    public static AdditionalPasswordCheckAttributes deserializeSessionAttribute(Map<String, String> rawValues) {
        return additionalPasswordCheckAttributes(rawValues);
    }

    public static AdditionalPasswordCheckAttributes demapify(MapifiedValues values) {
        return additionalPasswordCheckAttributes(values.asStringStringMap());
    }

    /**
     * Strings.isNullOrEmpty treats whitespace as non-empty, so a value of " " is kept.
     */
    private static Predicate<Map.Entry<String, String>> nonEmptyKeyAndValue() {
        return e -> !Strings.isNullOrEmpty(e.getKey()) && !Strings.isNullOrEmpty(e.getValue());
    }
}
