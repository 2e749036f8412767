/*
 * Common state of credentials: a display language and a map of extra attributes, both compared by
 * the Lombok-generated equals and hashCode.
 */
package com.taldezo.iam.core.misc.impl.authen.credential;

import com.taldezo.iam.core.misc.authen.credential.Credential;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Base class of the credentials: holds the display language and the non-credential attributes.
 */
@EqualsAndHashCode
public abstract class AbstractCredential implements Credential {

    @Getter
    @Setter
    private String displayLanguage;

    private final Map<String, String> attributes = new HashMap<>();

    @Override
    public void setAttribute(String name, String value) {
        // Setting a name that already exists replaces its value; HashMap also accepts null names
        // and values.
        attributes.put(name, value);
    }

    @Override
    public String getAttribute(String name) {
        // Returns null both for an unknown name and for a name stored with a null value.
        return attributes.get(name);
    }

    @Override
    public Map<String, String> getAttributes() {
        // A read-only view, not a copy: later setAttribute calls show through it.
        return Collections.unmodifiableMap(attributes);
    }
}
