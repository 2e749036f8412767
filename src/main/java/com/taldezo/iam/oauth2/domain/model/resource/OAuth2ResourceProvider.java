package com.taldezo.iam.oauth2.domain.model.resource;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;

import java.util.Optional;
import java.util.Set;

/**
 * The interface for resource providers.
 *
 */
public interface OAuth2ResourceProvider {

    /**
     * Gets the resource result for the currently logged in user.
     *
     * @param user The user for which we need to prepare the result
     * @param requestedScopes the scopes requested in the access token
     * @param clientId the oauth2 client ID
     * @return An object containing associated resources
     */
    Optional<OAuth2ResourceResult> getResourceResult(PersistentUser user, Set<OAuth2Scope> requestedScopes, OAuth2ClientId clientId);
}
