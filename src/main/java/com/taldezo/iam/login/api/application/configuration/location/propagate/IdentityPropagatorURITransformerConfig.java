package com.taldezo.iam.login.api.application.configuration.location.propagate;

/**
 * Database representation of the configuration related to a identity propagator.
 */
public interface IdentityPropagatorURITransformerConfig {

}
