package com.taldezo.iam.login.application.service.validity;

import java.util.Optional;

/**
 * Login use case service for validating the current session user's validity.<br>
 * When a user is authenticated, ensure the user is not locked or invalid.
 */
public interface UserAuthorizationValidityService {

    /**
     * @return an error if the user is locked or invalid; empty if there is no user or the user is valid.
     */
    Optional<UserValidityCheckError> checkUserValidity();

}
