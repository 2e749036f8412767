/*
 * Builds end-session logout URIs from one builder that the constructor prepares with the endpoint
 * and the optional post-logout redirect, then gives each caller's ID token before building.
 */
package com.taldezo.iam.oauth2.domain.service.logout;

import com.taldezo.iam.oauth2.application.configuration.client.OAuth2PostLogoutRedirectUriConfig;
import com.taldezo.iam.oauth2.domain.model.token.IdToken;
import com.taldezo.iam.oauth2.domain.service.client.EndSessionEndpointService;

import java.net.URI;

import lombok.NonNull;

public class LogoutPropagationServiceImpl implements LogoutPropagationService {

    private final boolean isEnabled;
    /**
     * The one builder shared by every call to provideLogoutUri.
     */
    private final EndSessionEndpointService.EndSessionEndpointServiceBuilder endSessionEndpointService;

    public LogoutPropagationServiceImpl(boolean enablePostLogoutRedirect,
                                        @NonNull URI endSessionEndpoint,
                                        @NonNull OAuth2PostLogoutRedirectUriConfig postLogoutRedirectUri) {
        // The flag is only reported by isEnabled; provideLogoutUri does not check it.
        this.isEnabled = enablePostLogoutRedirect;
        // An absent configured redirect URI becomes null on the builder; endpoint and redirect
        // stay fixed, and only the ID token changes per call.
        this.endSessionEndpointService = EndSessionEndpointService.builder()
                .redirectUrl(postLogoutRedirectUri.getUri().orElse(null))
                .endpoint(endSessionEndpoint);
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public URI provideLogoutUri(IdToken idToken) {
        // This sets the token on the shared builder, so setting the token and building are done
        // under the builder's lock to keep concurrent calls from mixing tokens.
        synchronized (endSessionEndpointService) {
            return endSessionEndpointService.idToken(idToken).build().getLogoutUrl();
        }
    }

}
