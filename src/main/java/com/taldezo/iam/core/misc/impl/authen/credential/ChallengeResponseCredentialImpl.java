package com.taldezo.iam.core.misc.impl.authen.credential;

import com.taldezo.iam.core.misc.authen.credential.ChallengeResponseCredential;

/**
 * Stores the response exactly as given. An empty string is accepted; only null is rejected.
 */
public class ChallengeResponseCredentialImpl extends AbstractCredential implements ChallengeResponseCredential {

    private final String response;

    /**
     * Instantiate a new challenge response credential.
     *
     * @param response the raw response string (to the challenge), obtained by the GUI or similar;
     *                 must not be null ({@link IllegalArgumentException}).
     */
    public ChallengeResponseCredentialImpl(String response) {
        // Throws IllegalArgumentException, not NullPointerException, for a null response.
        if (response == null) {
            throw new IllegalArgumentException("response (to challenge) null");
        }
        this.response = response;
    }

    @Override
    public String getResponse() { return response; }

}
