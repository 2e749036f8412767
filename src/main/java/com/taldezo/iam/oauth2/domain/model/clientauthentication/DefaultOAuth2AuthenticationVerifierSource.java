/*
 * Supplies client verification data by loading the client through the injected loader and copying
 * its id, secret string and certificate set into an OAuth2ClientAuthenticationData.
 */
package com.taldezo.iam.oauth2.domain.model.clientauthentication;

import static com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId.oAuth2ClientId;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientSecret;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2AuthClientId;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientLoader;

import java.util.Optional;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class DefaultOAuth2AuthenticationVerifierSource implements OAuth2AuthenticationVerifierSource {

    @NonNull
    private final OAuth2ClientLoader clientLoader;

    @Override
    public Optional<OAuth2ClientAuthenticationData> verificationData(OAuth2AuthClientId clientIdFromPayload) {
        // The payload's client id is rewrapped as an OAuth2ClientId; an unknown client gives an
        // empty result, and a client without a secret gives an empty secret Optional instead of
        // failing.
        return clientLoader.tryLoadClient(oAuth2ClientId(clientIdFromPayload.id()))
                .map(client -> new OAuth2ClientAuthenticationData(client.clientId(),
                        client.clientSecret().map(OAuth2ClientSecret::getSecret),
                        client.clientCertificates()));
    }
}
