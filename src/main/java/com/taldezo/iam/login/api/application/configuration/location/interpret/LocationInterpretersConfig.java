package com.taldezo.iam.login.api.application.configuration.location.interpret;

/**
 * Database representation of the configuration related to the location interpreters.
 *
 * @see com.taldezo.iam.login.api.domain.model.location.interpret.LocationInterpreters
 */
public interface LocationInterpretersConfig {

}
