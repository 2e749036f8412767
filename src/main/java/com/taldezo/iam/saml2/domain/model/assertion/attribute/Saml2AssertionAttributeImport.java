package com.taldezo.iam.saml2.domain.model.assertion.attribute;

import static lombok.AccessLevel.PRIVATE;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.Validate;

/**
 * Defines the attributes which this SP service should import from the incoming assertion.
 *
 * @see Saml2AssertionAttributesImporter
 */
@FieldDefaults(level = PRIVATE, makeFinal = true)
@EqualsAndHashCode
@Getter
@Accessors(fluent = true)
public final class Saml2AssertionAttributeImport {

    String attributeName;
    String key;
    boolean mandatory;

    /**
     * Only the two factories below call this constructor, so every instance is explicitly marked
     * optional or mandatory. Validate.notBlank throws NullPointerException for null and
     * IllegalArgumentException for empty or whitespace-only input, so a name or key of "  " is
     * rejected when the instance is created.
     */
    private Saml2AssertionAttributeImport(String attributeName, String key, boolean mandatory) {
        Validate.notBlank(attributeName);
        Validate.notBlank(key);
        this.attributeName = attributeName;
        this.key = key;
        this.mandatory = mandatory;
    }

    /**
     * Adds an optional assertion attribute mapping to be imported by this SP service.
     *
     * @param attributeName the (case sensitive) name of the attribute in the assertion to import
     * @param key           the key to import the attribute under (must not be blank)
     * @return the new assertion attribute mapping
     */
    public static Saml2AssertionAttributeImport optionalAssertionAttribute(String attributeName, String key) {
        return new Saml2AssertionAttributeImport(attributeName, key, false);
    }

    /**
     * Adds a mandatory assertion attribute mapping to be imported by this SP service. An exception is raised if the
     * attribute cannot be imported.
     *
     * @param attributeName the (case sensitive) name of the attribute in the assertion to import
     * @param key           the key to import the attribute under (must not be blank)
     * @return the new assertion attribute mapping
     */
    public static Saml2AssertionAttributeImport mandatoryAssertionAttribute(String attributeName, String key) {
        return new Saml2AssertionAttributeImport(attributeName, key, true);
    }

}
