package com.taldezo.iam.common.api.domain.service.credential;

import com.taldezo.iam.common.api.domain.model.authentication.AuthenticationResult;
import com.taldezo.iam.common.api.domain.model.request.Request;

import java.util.Optional;

/**
 * Interface used to define the service used to extract the credentials from and authenticate an actual request.
 */
public interface RequestAuthenticationService {

    /**
     * Extract the credentials from and authenticate an actual request.
     *
     * @param request The given {@link Request}
     * @return Returns a {@link Optional Optional<AuthenticationResult>}
     */
    Optional<AuthenticationResult> extractCredentialAndAuthenticate(final Request request);
}
