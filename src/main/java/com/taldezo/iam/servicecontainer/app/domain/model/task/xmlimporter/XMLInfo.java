package com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter;

import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Map of all attributes in the XML that are relevant for the XML importer code. This class behaves like a map of all
 * defined attributes. An 'attribute' is a key-value pair, consisting of name (the XML attribute id) and value
 * (the XML attribute value). No transformation is done and no values are removed from the XML. One XMLInfo instance
 * represents a sub-tree of the XML document.
 */
public class XMLInfo {

    private final Map<String, Attribute> attributes = new HashMap<>();

    public void addAttribute(Attribute att) {
        // Keyed by attribute id, so adding an attribute with an id already present replaces the
        // earlier one.
        attributes.put(att.getId(), att);
    }

    public Collection<Attribute> getAttributes() {
        // A view backed by the map, not a copy, so later additions show up in it.
        return attributes.values();
    }

    /**
     * Return a copy of all stored attributes.
     */
    public Map<String, Attribute> getAttributeMapClone() {
        // Only the map is new. Its Attribute objects are shared with this instance, so changing
        // one is visible in both.
        return Maps.newHashMap(attributes);
    }

    /**
     * Get the value of the specified attribute. <code>null</code> is returned if such an attribute is not defined.
     *
     * @param attributeId Id of the attribute
     * @return Value of the attribute
     */
    public String getValue(final String attributeId) {
        final Attribute att = attributes.get(attributeId);
        // Returns null both when the id is missing and when the attribute's value is null. Use
        // hasAttribute to tell the two apart.
        return att != null ? att.getValue() : null;
    }

    public boolean hasAttribute(final String attributeId) {
        return attributes.containsKey(attributeId);
    }

    public boolean isAttributeNil(final String attributeId) {
        final Attribute att = attributes.get(attributeId);
        // Unlike getValue, a missing id throws here instead of returning a default.
        if (att == null) {
            throw new NoSuchElementException(attributeId);
        }
        return att.isNil();
    }

    /**
     * Get hash code for this XMLInfo object.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (attributes == null ? 0 : attributes.hashCode());
        return result;
    }

    /**
     * Compare this XMLInfo object with another one.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof XMLInfo)) {
            return false;
        }
        final XMLInfo other = (XMLInfo) obj;
        if (attributes == null) {
            if (other.attributes != null) {
                return false;
            }
        } else {
            // Each attribute of this instance is matched by id against the other instance's value.
            // Nil flags are compared as well.
            if (attributes.size() != other.attributes.size()) {
                return false;
            }
            for (final Attribute current : attributes.values()) {
                Objects.requireNonNull(current.getId());
                if (!other.hasAttribute(current.getId())
                        || !Objects.equals(current.getValue(), other.getValue(current.getId()))
                        || current.isNil() != other.isAttributeNil(current.getId())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Return a string representation of this XMLInfo object.
     */
    @Override
    public String toString() {
        // Attributes are sorted by id for stable output. With two or more attributes, a null id
        // throws IllegalStateException from compareTo.
        return "UserInfo " + ImmutableSortedSet.copyOf(attributes.values()).toString();
    }

}
