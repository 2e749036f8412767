/*
 * Wraps a non-null URI as a forward location, rejecting null at construction with a
 * NullPointerException.
 */
package com.taldezo.iam.login.api.domain.model.location;

import java.net.URI;
import java.util.Objects;

public record ForwardLocation(URI value) {

    public ForwardLocation {
        Objects.requireNonNull(value, "URI must not be null");
    }

    @Override
    public String toString() {
        // The ASCII form percent-encodes non-ASCII characters, unlike URI.toString.
        return value.toASCIIString();
    }

}
