package com.taldezo.iam.authentication.api.domain.service.username;

import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.common.api.domain.model.user.transformation.UsernameTransformation;

/**
 * Service for identifying a user.
 */
public interface IdentityProvidingService {

    /**
     * Validates the provided username and tries identifying the user.
     *
     * @param username the provided username to use
     * @return the resulting information about the user identification
     */
    IdentificationResult tryIdentify(ProvidedUsername username);

    /**
     * Validates the provided username and tries identifying the user.
     *
     * @param username       the provided username to use
     * @param transformation the transformation to apply to the username
     * @return the resulting information about the user identification
     */
    IdentificationResult tryIdentify(ProvidedUsername username, UsernameTransformation transformation);

}
