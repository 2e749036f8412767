package com.taldezo.iam.oauth2.application.configuration;

import java.util.Optional;

/**
 * Plugin interface which translates an OAuth scope identifier to a property key.
 */
public interface OAuth2ScopeTranslatorSpec {

    /**
     * @param scopeIdentifier
     *            a requested OAuth scope.
     * @return the associated property key if this translator handles the requested scope, else empty.
     */
    public Optional<String> getPropertyKey(String scopeIdentifier);
}
