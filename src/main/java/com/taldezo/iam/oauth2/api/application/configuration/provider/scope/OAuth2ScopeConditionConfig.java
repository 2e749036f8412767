package com.taldezo.iam.oauth2.api.application.configuration.provider.scope;

/**
 * A plugin type that allows you to write conditions,
 * which will be used to determine whether a specific scope should be used based on
 * the current IAM environment.
 */
public interface OAuth2ScopeConditionConfig {}
