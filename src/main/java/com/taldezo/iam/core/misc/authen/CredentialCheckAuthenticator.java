package com.taldezo.iam.core.misc.authen;

/**
 * A second-step authenticator that checks whether a suitable credential is available.
 */
public interface CredentialCheckAuthenticator extends Authenticator, SecondAuthenticationStep {

    /**
     * Checks whether a suitable credential is available for this authenticator.
     *
     * @param username
     *            the name of the user
     * @return <code>true</code> if a suitable credential is available, <code>false</code> otherwise
     */
    boolean hasSuitableCredential(String username);
}
