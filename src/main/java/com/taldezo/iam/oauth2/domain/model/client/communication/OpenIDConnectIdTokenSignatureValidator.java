package com.taldezo.iam.oauth2.domain.model.client.communication;

import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientSideCredentials;
import com.taldezo.iam.oauth2.domain.model.token.IdToken;

/**
 * A signature that does not verify is reported by returning false, so callers decide how to reject
 * the token.
 */
public interface OpenIDConnectIdTokenSignatureValidator {

    /**
     * Checks the digital signature of the given ID Token.
     * @param idToken The ID Token whose signature is to be checked.
     * @return <code>true</code> if the signature could be validated successfully, <code>false</code> otherwise.
     */
    boolean validateIdTokenSignature(IdToken idToken, OAuth2ClientSideCredentials clientSideCredentials);

}
