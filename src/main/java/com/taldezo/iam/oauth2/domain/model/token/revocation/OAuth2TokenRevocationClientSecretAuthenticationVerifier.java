/*
 * Checks client authentication on token revocation against the configured authentication method.
 * With the method NONE, only a payload without client authentication is accepted, and it is
 * accepted with no further checks. Any other method requires a client-secret payload, which is
 * handed to a client-secret verifier built from the verifier source. A payload of the wrong type
 * gives an empty result rather than an exception.
 */
package com.taldezo.iam.oauth2.domain.model.token.revocation;

import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.ClientAuthenticationMethod;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthenticationPayload;
import com.taldezo.iam.oauth2.api.domain.service.clientauthentication.OAuth2ClientAuthenticationVerifier;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.NoClientAuthenticationPayload;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.OAuth2AuthenticationVerifierSource;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.OAuth2ClientSecretAuthenticationPayload;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.method.KnownClientAuthenticationMethod;
import com.taldezo.iam.oauth2.domain.service.clientauthentication.clientsecret.OAuth2ClientSecretAuthenticationVerifier;

import java.util.Optional;

public final class OAuth2TokenRevocationClientSecretAuthenticationVerifier
        implements OAuth2ClientAuthenticationVerifier<OAuth2ClientAuthenticationPayload> {
    private final OAuth2ClientSecretAuthenticationVerifier clientSecretAuthenticationVerifier;
    private final ClientAuthenticationMethod clientAuthenticationMethod;

    public OAuth2TokenRevocationClientSecretAuthenticationVerifier(
            OAuth2AuthenticationVerifierSource verifierSource,
            ClientAuthenticationMethod clientAuthenticationMethod
    ) {
        // The secret verifier is built here from the source, once per instance, rather than being
        // injected.
        clientSecretAuthenticationVerifier = new OAuth2ClientSecretAuthenticationVerifier(verifierSource);
        this.clientAuthenticationMethod = clientAuthenticationMethod;
    }

    @Override
    public Optional<OAuth2ClientAuthentication> verify(OAuth2ClientAuthenticationPayload payload) {
        // For example, with NONE configured, a request that carries a client-secret payload gets
        // an empty result, so the request is refused.
        if (KnownClientAuthenticationMethod.NONE.equals(clientAuthenticationMethod)) {
            if (payload instanceof NoClientAuthenticationPayload) {
                return Optional.of(OAuth2ClientAuthentication.clientAuthentication(payload));
            }
            return Optional.empty();
        }
        // For example, with a secret-based method configured, a NoClientAuthenticationPayload gets
        // an empty result here.
        if (!(payload instanceof OAuth2ClientSecretAuthenticationPayload)) {
            return Optional.empty();
        }
        // The instanceof check above ensures this cast can't fail.
        return clientSecretAuthenticationVerifier.verify((OAuth2ClientSecretAuthenticationPayload) payload);
    }
}
