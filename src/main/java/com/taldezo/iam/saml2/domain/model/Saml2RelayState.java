/*
 * Wrapper for a non-blank RelayState string, compared by value, whose text can also be read as a
 * URI.
 */
package com.taldezo.iam.saml2.domain.model;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.Validate;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

/**
 * The SAML 2.0 RelayState parameter.
 */
@EqualsAndHashCode
public final class Saml2RelayState {

    private final String relayState;

    private Saml2RelayState(String relayState) {
        // Validate.notBlank throws NullPointerException for null and IllegalArgumentException for
        // empty or whitespace-only text, so every instance holds visible characters.
        Validate.notBlank(relayState);
        this.relayState = relayState;
    }

    public static Saml2RelayState relayState(String relayState) {
        return new Saml2RelayState(relayState);
    }

    public String value() {
        return relayState;
    }

    /**
     * @return the relay state as URI, empty when it is no valid URI
     */
    public Optional<URI> toUri() {
        try {
            // Any string without URI syntax errors succeeds, including relative references: for
            // example, "/home" gives a relative URI with no scheme or host.
            return Optional.of(new URI(relayState));
        } catch (URISyntaxException e) {
            return Optional.empty();
        }
    }

    @Override
    public String toString() {
        return relayState;
    }
}
