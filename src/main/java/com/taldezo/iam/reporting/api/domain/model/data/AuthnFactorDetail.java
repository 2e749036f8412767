/*
 * Immutable value for a factor's specific kind, holding its own identifier and its parent factor.
 */
package com.taldezo.iam.reporting.api.domain.model.data;

import lombok.Value;

/**
 * The particular kind of an authentication factor, such as one kind of token.
 */
@Value(staticConstructor = "authnFactorDetail")
public class AuthnFactorDetail {
    String identifier;
    AuthnFactor factor;
}
