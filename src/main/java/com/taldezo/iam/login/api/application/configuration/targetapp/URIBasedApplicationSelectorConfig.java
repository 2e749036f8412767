package com.taldezo.iam.login.api.application.configuration.targetapp;

/**
 * Database representation of the configuration related to a URI based application selector.
 *
 * @see com.taldezo.iam.login.api.domain.model.targetapp.URIBasedApplicationSelector
 */
public interface URIBasedApplicationSelectorConfig {

}
