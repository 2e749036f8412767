package com.taldezo.iam.core.misc.authen;

/**
 * Can deliver a new {@link AuthenticationSession} for a user
 */
public interface AuthenticationSessionProvider {
    /**
     * Instantiates a new {@link AuthenticationSession} to be used for a user.
     *
     * @return a new session object
     *
     * @throws AuthenticatorException
     *             is thrown if no valid session can be provided
     */
    AuthenticationSession getAuthenticationSession() throws AuthenticatorException;
}
