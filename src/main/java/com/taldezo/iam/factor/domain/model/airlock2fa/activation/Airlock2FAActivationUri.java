/*
 * Immutable value holding an activation URI string.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa.activation;

import lombok.Value;

@Value
public class Airlock2FAActivationUri {
    private String uri;

    public String getUriScheme() {
        // Reparses on each call; malformed input throws IllegalArgumentException, and a relative
        // URI gives null.
        return java.net.URI.create(uri).getScheme();
    }
}
