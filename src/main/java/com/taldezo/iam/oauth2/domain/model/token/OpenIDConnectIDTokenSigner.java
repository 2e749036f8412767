package com.taldezo.iam.oauth2.domain.model.token;

import com.taldezo.iam.common.domain.model.jwt.SignatureVerificationInformation;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;

import java.util.Optional;

/**
 * Provides signing for the Open ID Connect IDToken
 */
public interface OpenIDConnectIDTokenSigner {

    /**
     * Signs the given id token based on the given idTokenBuilder and client.
     *
     * @param idTokenBuilder idTokenBuilder object containing all necessary data related to the id token
     * @param client to get the audience and client information from
     * @return the signed IdToken.
     * @throws IdTokenBuilder.IdTokenException in case of errors.
     */
    IdToken signed(IdTokenBuilder idTokenBuilder, OAuth2Client client) throws IdTokenBuilder.IdTokenException;

    /**
     * The signature verification information.
     */
    Optional<SignatureVerificationInformation> signatureVerificationInformation();

    /**
     * The signing algorithm as a string. It may be empty, so callers must not assume a value.
     */
    Optional<String> algorithm();
}
