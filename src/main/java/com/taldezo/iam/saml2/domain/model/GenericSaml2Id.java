/*
 * Value object around a UUID, made either by parsing text or at random; its text form is the
 * UUID's own string, and equality follows the wrapped UUID.
 */
package com.taldezo.iam.saml2.domain.model;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

import java.util.UUID;

/**
 * A random ID (a UUID in its 36-character text form) that the typed SAML 2.0 IDs wrap.
 */
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class GenericSaml2Id {

    private final UUID id;

    /**
     * @throws NullPointerException     when value is null
     * @throws IllegalArgumentException when value is not a UUID
     */
    public static GenericSaml2Id parseId(String value) {
        // The UUID is rendered again by value(), so upper-case input comes back in lower case, and
        // equality ignores that case difference.
        return new GenericSaml2Id(UUID.fromString(value));
    }

    public static GenericSaml2Id newId() {
        // Uses a random version 4 UUID, so collisions are not a practical concern.
        return new GenericSaml2Id(UUID.randomUUID());
    }

    public String value() {
        return id.toString();
    }

    @Override
    public String toString() {
        return value();
    }
}
