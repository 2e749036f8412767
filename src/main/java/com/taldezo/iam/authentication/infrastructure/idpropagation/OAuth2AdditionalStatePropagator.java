/*
 * Contract for a single no-argument, no-result operation that propagates additional OAuth2 state.
 */
package com.taldezo.iam.authentication.infrastructure.idpropagation;

public interface OAuth2AdditionalStatePropagator {

    void propagate();
}
