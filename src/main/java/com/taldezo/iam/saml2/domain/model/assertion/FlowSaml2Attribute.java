/*
 * Holds one SAML2 attribute as a name, a non-empty immutable list of string values and a name
 * format, and converts it to and from MapifiedValues under the keys name, values and format. Both
 * constructors end in the list constructor, so demapify runs the same checks again on restored
 * data.
 */
package com.taldezo.iam.saml2.domain.model.assertion;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;

import java.util.List;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * Representation of a SAML2 attribute consisting of its name, one or more values and an optional name format.
 */
@EqualsAndHashCode
@ToString
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@Getter
public final class FlowSaml2Attribute implements Mapifiable {

    private static final String NAME_KEY = "name";
    private static final String VALUES_KEY = "values";
    private static final String FORMAT_KEY = "format";

    String attributeName;

    List<String> attributeValues;

    String nameFormat;

    /**
     * Wraps the single value in a one-element list after the null check on it, then delegates to
     * the list constructor.
     */
    public FlowSaml2Attribute(String attributeName, String attributeValue, String nameFormat) {
        this(attributeName, List.of(ViolationException.checkNotNull(attributeValue, "attributeValue must not be null")), nameFormat);
    }

    public FlowSaml2Attribute(String attributeName, List<String> attributeValues, String nameFormat) {
        ViolationException.checkNotEmpty(attributeValues, "SAML2 Attribute must contain at least one value");
        this.attributeName = attributeName;
        // List.copyOf takes an unmodifiable copy, so later changes to the caller's list are not
        // seen here, and it throws NullPointerException for any null element.
        this.attributeValues = List.copyOf(attributeValues);
        this.nameFormat = nameFormat;
    }

    /**
     * Returns all attribute values.
     */
    public List<String> getAttributeValues() {
        return attributeValues;
    }

    @Override
    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues()
            .put(NAME_KEY, attributeName)
            .putIfNotEmpty(VALUES_KEY, attributeValues)
            .put(FORMAT_KEY, nameFormat)
            .build();
    }

    public static FlowSaml2Attribute demapify(MapifiedValues values) {
        // The casts throw ClassCastException if the stored name or format entries are not strings.
        return new FlowSaml2Attribute((String) values.get(NAME_KEY),
                                      values.getList(VALUES_KEY),
                                      (String) values.get(FORMAT_KEY));
    }

}
