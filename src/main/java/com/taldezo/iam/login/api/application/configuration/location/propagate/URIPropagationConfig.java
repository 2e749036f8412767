package com.taldezo.iam.login.api.application.configuration.location.propagate;

/**
 * Database representation of the configuration related to a URI propagation.
 *
 * @see com.taldezo.iam.login.api.domain.model.location.propagate.URIPropagation
 */
public interface URIPropagationConfig {

}
