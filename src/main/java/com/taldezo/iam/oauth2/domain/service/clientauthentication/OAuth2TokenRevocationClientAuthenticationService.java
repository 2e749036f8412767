package com.taldezo.iam.oauth2.domain.service.clientauthentication;

import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthenticationPayload;

import java.util.Optional;

/**
 * Authenticates an OAuth client during token revocation by verifying its authentication payload.
 *
 * @param <T> the type of the authentication payload to be verified.
 */
public interface OAuth2TokenRevocationClientAuthenticationService<T extends OAuth2ClientAuthenticationPayload> {

    /**
     * Verifies the authentication payload and the client.
     *
     * @param authenticationPayload
     *            the payload to verify.
     * @return an {@link Optional#isPresent() present} result resembling the authenticated instance, or
     *         {@link Optional#empty()} if the authentication was not sufficient.
     */
    Optional<OAuth2ClientAuthentication> authorize(T authenticationPayload);
}
