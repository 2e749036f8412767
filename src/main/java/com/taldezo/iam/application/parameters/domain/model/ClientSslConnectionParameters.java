/*
 * Holds the client-side SSL trust store, which may be null and is exposed as Optional.
 */
package com.taldezo.iam.application.parameters.domain.model;

import lombok.Value;

import java.util.Optional;

@Value
public class ClientSslConnectionParameters {

    private final SecureStore trustStore;

    public Optional<SecureStore> trustStore() {
        return Optional.ofNullable(trustStore);
    }

}
