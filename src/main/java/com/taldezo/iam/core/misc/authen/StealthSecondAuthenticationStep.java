package com.taldezo.iam.core.misc.authen;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;

import java.util.Optional;

/**
 * A marker interface indicating that an {@code AuthenticationStep} can simulate a second step to get the next result.
 */
public interface StealthSecondAuthenticationStep extends SecondAuthenticationStep {

    /**
     * This method simulates a second step to get the next result.
     *
     * @param authenticationSession
     *            the current authentication session.
     * @param credential
     *            the credential.
     * @param user
     *            the user or empty if the user does not exist in the persistency.
     * @return the simulated next result.
     */
    AuthenticationFailed getNextResultFromSimulation(AuthenticationSession authenticationSession, Credential credential, Optional<PersistentUser> user) throws AuthenticatorException;
}
