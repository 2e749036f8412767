package com.taldezo.iam.common.api.application.configuration.credential;

/**
 * Interface to be used as base class for each header authentication application configuration plugins.
 */
public interface RequestAuthenticationConfig {

}
