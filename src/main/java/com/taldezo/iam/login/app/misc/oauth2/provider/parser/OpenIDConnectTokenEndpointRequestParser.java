/*
 * Replaces the OAuth 2.0 entry point with an OpenID Connect one, reusing the inherited parsing,
 * grant-type validation and client validation. For authorization_code it builds an OpenID Connect
 * exchange handler that also receives an OIDC token manager, a signed ID token factory and an ID
 * token claims service. For refresh_token it builds the plain OAuth 2.0 refresh handler, and any
 * other grant type gets an unsupported_grant_type error. Handler settings come from the OpenID
 * Connect settings provider, not from the base requestParserSettings.
 */
package com.taldezo.iam.login.app.misc.oauth2.provider.parser;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.login.app.misc.oauth2.OAuth2Utils;
import com.taldezo.iam.login.app.misc.oauth2.provider.servlet.OAuth2ProviderRefreshRequestHandler;
import com.taldezo.iam.login.app.misc.oauth2.provider.servlet.OAuth2ProviderRequestHandler;
import com.taldezo.iam.login.app.misc.oauth2.provider.servlet.OAuth2ProviderRequestHandler.OAuth2TokenEndpointState;
import com.taldezo.iam.login.app.misc.oauth2.provider.servlet.OpenIDConnectAuthzCodeExchangeRequestHandler;
import com.taldezo.iam.login.app.misc.oauth2.provider.servlet.v3.OAuth2TechnicalErrorRequestHandler;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthenticationPayload;
import com.taldezo.iam.oauth2.api.domain.service.clientauthentication.OAuth2ClientAuthenticationParser;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientLoader;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2CodeGrantRequestParserSettings;
import com.taldezo.iam.oauth2.domain.model.codegrant.OpenIDConnectCodeGrantRequestParserSettings;
import com.taldezo.iam.oauth2.domain.model.logger.IntegrationLoggerFactory;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentation;
import com.taldezo.iam.oauth2.domain.model.provider.OAuth2TokenEndpointRequestBean;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;
import com.taldezo.iam.oauth2.domain.service.OpenIdConnectCodeFlowIdTokenClaimsService;
import com.taldezo.iam.oauth2.domain.service.clientauthentication.OAuth2ClientAuthenticationService;
import com.taldezo.iam.oauth2.domain.service.codegrant.OAuth2CodeGrantTokenManager;
import com.taldezo.iam.oauth2.domain.service.codegrant.OpenIDConnectCodeGrantTokenManager;
import com.taldezo.iam.oauth2.domain.service.token.OpenIdConnectSignedIdTokenFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * Parser for incoming requests to the token endpoint for OpenID Connect.
 *
 */
public final class OpenIDConnectTokenEndpointRequestParser extends OAuth2TokenEndpointRequestParser {

    /**
     * These four providers serve only the OpenID Connect code exchange and the refresh settings;
     * like the inherited ones, each is resolved with get() only when used.
     */
    private final Provider<OpenIDConnectCodeGrantRequestParserSettings> openIDConnectCodeGrantRequestParserSettings;
    private final Provider<OpenIDConnectCodeGrantTokenManager> openIDConnectTokenManager;
    private final Provider<OpenIdConnectSignedIdTokenFactory> signedIdTokenFactory;
    private final Provider<OpenIdConnectCodeFlowIdTokenClaimsService> idTokenClaimsService;

    @Inject
    public OpenIDConnectTokenEndpointRequestParser(Provider<IntegrationLoggerFactory> loggerFactory,
                                                   Provider<OAuth2CodeGrantRequestParserSettings> requestParserSettings,
                                                   Provider<OAuth2ClientAuthenticationParser<OAuth2ClientAuthenticationPayload>> clientAuthenticationParser,
                                                   Provider<OAuth2TokenRepresentation> tokenRepresentation,
                                                   Provider<OpenIDConnectCodeGrantRequestParserSettings> openIDConnectCodeGrantRequestParserSettings,
                                                   Provider<OAuth2ClientAuthenticationService<OAuth2ClientAuthenticationPayload>> authenticationService,
                                                   Provider<OAuth2ClientLoader> clientLoader,
                                                   Provider<OAuth2CodeGrantTokenManager> tokenManager,
                                                   Provider<OpenIDConnectCodeGrantTokenManager> openIDConnectTokenManager,
                                                   Provider<OpenIdConnectSignedIdTokenFactory> signedIdTokenFactory,
                                                   Provider<OpenIdConnectCodeFlowIdTokenClaimsService> idTokenClaimsService) {
        // The base keeps the client authentication parser and client loader, which the inherited
        // parseClientAuthenticationAndGetClient needs to validate the client.
        super(loggerFactory, requestParserSettings,
              clientAuthenticationParser,
              authenticationService,
              tokenRepresentation,
              clientLoader,
              tokenManager);

        this.openIDConnectCodeGrantRequestParserSettings = openIDConnectCodeGrantRequestParserSettings;
        this.openIDConnectTokenManager = openIDConnectTokenManager;
        this.signedIdTokenFactory = signedIdTokenFactory;
        this.idTokenClaimsService = idTokenClaimsService;
    }

    /**
     * Repeats the base sequence of new bean, parse, debug log and grant-type check, but routes
     * through its own branches, and never reads the base requestParserSettings.
     */
    @Override
    public OAuth2ProviderRequestHandler getRequestHandler(OAuth2TokenEndpointState state) {
        OAuth2TokenEndpointRequestBean requestBean = new OAuth2TokenEndpointRequestBean();
        requestBean.setTokenRepresentation(getTokenRepresentation().get());

        parseRequest(state.request(), requestBean);
        getLogger().debug("OpenID Connect request received with following parameters:\n" + requestBean);

        // check the grant type
        Optional<OAuth2TechnicalErrorRequestHandler> errorHandler = validateGrantType(requestBean, state);
        if (errorHandler.isPresent()) {
            return errorHandler.get();
        }

        // The comparison is exact and case-sensitive, as in the base class, and client
        // authentication happens only inside the two supported branches.
        if (OAuth2Utils.GRANT_TYPE_AUTHORIZATION_CODE.equals(requestBean.getGrantType())) {
            Optional<OAuth2Client> client = parseClientAuthenticationAndGetClient(state.oAuth2HttpRequest(), requestBean);
            if (client.isEmpty()) {
                return new OAuth2TechnicalErrorRequestHandler(state, OAuth2Error.INVALID_CLIENT);
            }
            // openIDConnectCodeGrantRequestParserSettings.get() is called separately for the
            // redirect URI verifier and for the handler settings.
            return new OpenIDConnectAuthzCodeExchangeRequestHandler(
                openIDConnectCodeGrantRequestParserSettings.get().oauthSettings().redirectUriVerifier(),
                state,
                openIDConnectCodeGrantRequestParserSettings.get().oidcRequestHandlerSettings(),
                requestBean,
                getAuthenticationService().get(),
                getTokenRepresentation().get(),
                getClientLoader().get(),
                getTokenManager().get(),
                openIDConnectTokenManager.get(),
                signedIdTokenFactory.get(),
                idTokenClaimsService.get()
            );
        } else if (OAuth2Utils.GRANT_TYPE_REFRESH.equals(requestBean.getGrantType())) {
            Optional<OAuth2Client> client = parseClientAuthenticationAndGetClient(state.oAuth2HttpRequest(), requestBean);
            if (client.isEmpty()) {
                return new OAuth2TechnicalErrorRequestHandler(state, OAuth2Error.INVALID_CLIENT);
            }
            // The refresh handler takes oauthRequestHandlerSettings from the OpenID Connect
            // settings, so refresh behaviour here is configured independently of the base class's
            // requestHandlerSettings.
            return new OAuth2ProviderRefreshRequestHandler(state,
                openIDConnectCodeGrantRequestParserSettings.get().oauthRequestHandlerSettings(),
                requestBean,
                getAuthenticationService().get(),
                getTokenRepresentation().get(),
                getClientLoader().get(),
                getTokenManager().get());
        } else {
            // The grant type is made log-safe for the message. Unlike the base class, the error
            // handler below gets no description, so the text appears only in the log.
            getLogger().info("Invalid OIDC request; provided grant_type (" + LogUtil.logSafeString(requestBean.getGrantType()) + ") invalid.");
            return new OAuth2TechnicalErrorRequestHandler(state, OAuth2Error.UNSUPPORTED_GRANT_TYPE);
        }
    }
}
