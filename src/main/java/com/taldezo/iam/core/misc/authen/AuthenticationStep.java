package com.taldezo.iam.core.misc.authen;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.authen.compatibility.HasAuthPluginContextValue;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;

import java.util.Optional;

/**
 * Common interface for all step authenticators.
 */
public interface AuthenticationStep extends AuthenticationSessionProvider, HasAuthPluginContextValue {

    /**
     * Authenticates a user according to the given credential.
     *
     * @param session
     *            the authentication session, needed for multi-step authentication
     * @param credential
     *            the credential to check
     * @param userContext
     *            the target user the credential should be checked for
     * @return the authentication result
     * @throws AuthenticatorException
     *             if something goes wrong in the authenticator
     */
    AuthenticationResult getNextResult(AuthenticationSession session, Credential credential, Optional<PersistentUser> userContext) throws AuthenticatorException;
}
