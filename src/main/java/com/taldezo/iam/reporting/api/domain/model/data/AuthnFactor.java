/*
 * Immutable factor name; Lombok gives authnFactor(identifier) and equality by identifier.
 */
package com.taldezo.iam.reporting.api.domain.model.data;

import lombok.Value;

/**
 * An authentication factor, by its identifier.
 */
@Value(staticConstructor = "authnFactor")
public class AuthnFactor {
    String identifier;
}
