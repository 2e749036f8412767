package com.taldezo.iam.oauth2.application.service.validation;

/**
 * Provides methods for validation in the configuration process on authorization server reference names.
 *
 */
public interface ExistingAuthServerService {
    /**
     * Method that checks if an authorization server config exists for this reference name.
     *
     * @param authorizationServerId
     *         the authorization server reference name to check
     *
     * @return true if authorization servers exists with this name.
     */
    boolean isAuthorizationServerConfigured(final String authorizationServerId);
}
