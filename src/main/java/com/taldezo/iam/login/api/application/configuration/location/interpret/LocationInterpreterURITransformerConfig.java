package com.taldezo.iam.login.api.application.configuration.location.interpret;

/**
 * Database representation of the configuration related to a location interpreter.
 */
public interface LocationInterpreterURITransformerConfig {

}
