package com.taldezo.iam.common.api.domain.model.credential;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.application.configuration.credential.RequestAuthenticationConfig;
import com.taldezo.iam.common.api.domain.model.authentication.AuthenticationResult;
import com.taldezo.iam.common.api.domain.model.request.Request;

import java.util.Optional;

/**
 * An empty result means only that the request holds no credential of a type this can validate; a
 * credential that is present yields a result.
 */
@LogicForConfig(RequestAuthenticationConfig.class)
public interface RequestAuthentication {

    /**
     * Retrieve the required
     * {@link com.taldezo.iam.common.api.domain.model.credential.AuthenticationCredential} from the request.
     *
     * @param request
     *            the request that contains the credential.
     * @return the validation result if the credential was authenticated after successful retrieval, or empty {@link Optional} when no
     *         {@link com.taldezo.iam.common.api.domain.model.credential.AuthenticationCredential} is present in the request of the type that can be
     *         validated.
     */
    Optional<AuthenticationResult> extractCredentialAndAuthenticate(Request request);

}
