package com.taldezo.iam.oauth2.domain.model.validation;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientLoader;

import lombok.RequiredArgsConstructor;

/**
 * Verifies the redirect URI against the list of registered URIs.
 * <p>
 * This implementation reads the URIs directly from the {@link OAuth2Client}.
 */
@RequiredArgsConstructor
public final class OAuth2AsCentricRedirectUriVerifier implements OAuth2RedirectUriVerifier {

    private final OAuth2ClientLoader clientLoader;

    @Override
    public boolean allowed(OAuth2ClientId oAuth2ClientId, String redirectUri) {
        // The client is loaded again on every call; nothing is cached here.
        OAuth2Client client = clientLoader.loadClient(oAuth2ClientId);
        // Exact string match against the registered URIs, with no normalisation, so a trailing
        // slash or a difference in case is rejected.
        return client.redirectUris().contains(redirectUri);
    }

}
