package com.taldezo.iam.login.app.misc.oauth2.provider.servlet;

import com.taldezo.iam.oauth2.domain.model.provider.OAuth2TokenEndpointRequestBean;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Base class for generic OAuth 2.0 provider token request handlers that require the {@link
 * OAuth2TokenEndpointRequestBean} to be in the request.
 */
public abstract class OAuth2ProviderClientConfigurationPresentRequestHandler
        extends OAuth2ProviderRequestHandler {

    /**
     * The bean is set once at construction, and subclasses read the token endpoint parameters only
     * through requestBean().
     */
    private final OAuth2TokenEndpointRequestBean requestBean;

    public OAuth2ProviderClientConfigurationPresentRequestHandler(
            OAuth2TokenEndpointState state, OAuth2TokenEndpointRequestBean requestBean) {
        super(state);
        this.requestBean = requestBean;
    }

    @SuppressFBWarnings(justification = "generated code")
    public OAuth2TokenEndpointRequestBean requestBean() {
        return requestBean;
    }
}
