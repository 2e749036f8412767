/*
 * Serves token endpoint requests that exchange an OAuth 2.0 Authorization Code for an access
 * token. The inherited handleRequest first runs validateRequest, which adds a redirect URI check
 * to the base token request checks and then promotes the checked URI in the request bean.
 * handleValidatedRequest then runs only on success: it loads the client, has the code grant token
 * manager perform the exchange with the code, PKCE verifier and promoted redirect URI, and writes
 * either the token JSON or an invalid_grant error. Persistence errors become StoreFailureException
 * and body write errors become FailureException.
 */
package com.taldezo.iam.login.app.misc.oauth2.provider.servlet;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.store.exception.StoreFailureException;
import com.taldezo.iam.base.misc.json.JsonCoding;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.infrastructure.ResponseBodyWriter;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.log.IntegrationLogger;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.login.app.misc.oauth2.OAuth2Utils;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthenticationPayload;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientLoader;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2CodeGrantRequestHandlerSettings;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2LogTypes;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentation;
import com.taldezo.iam.oauth2.domain.model.provider.OAuth2TokenEndpointRequestBean;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2RawAccessTokenContainer;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2RedirectLocationValidation;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2RedirectUriVerifier;
import com.taldezo.iam.oauth2.domain.service.clientauthentication.OAuth2ClientAuthenticationService;
import com.taldezo.iam.oauth2.domain.service.codegrant.OAuth2CodeGrantTokenManager;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.URI;
import java.util.Optional;

/** Handles the OAuth 2.0 token endpoint requests for the Authorization Code Exchange. */
public class OAuth2ProviderAuthzCodeExchangeRequestHandler
        extends OAuth2ProviderTokenRequestHandler {

    /**
     * Decides whether a redirect URI sent with the token request is acceptable for the client.
     */
    private final OAuth2RedirectUriVerifier redirectUriVerifier;
    private final ELogger logger;
    /**
     * Loaded twice per request, once in isValidRedirectUri and once in handleValidatedRequest,
     * both times by the request bean's known client id.
     */
    private final OAuth2ClientLoader clientLoader;
    /**
     * Performs the actual code-for-token exchange and returns an empty Optional when no token is
     * issued.
     */
    private final OAuth2CodeGrantTokenManager tokenManager;

    public OAuth2ProviderAuthzCodeExchangeRequestHandler(
            OAuth2RedirectUriVerifier redirectUriVerifier,
            OAuth2TokenEndpointState state,
            OAuth2CodeGrantRequestHandlerSettings config,
            OAuth2TokenEndpointRequestBean parameterBean,
            OAuth2ClientAuthenticationService<OAuth2ClientAuthenticationPayload>
                    authenticationService,
            OAuth2TokenRepresentation tokenRepresentation,
            OAuth2ClientLoader clientLoader,
            OAuth2CodeGrantTokenManager tokenManager) {
        super(state, config, parameterBean, authenticationService, tokenRepresentation);
        this.redirectUriVerifier = redirectUriVerifier;
        // Built with the integration-log flag from the settings, so the same handler can log to
        // the integration log or not per configuration.
        this.logger =
                IntegrationLogger.getLogger(
                        OAuth2ProviderAuthzCodeExchangeRequestHandler.class,
                        config.isIntegrationLogEnabled());
        this.clientLoader = clientLoader;
        this.tokenManager = tokenManager;
    }

    @Override
    protected boolean validateRequest() {
        // When the base token request checks fail, the response is left as they set it and no
        // redirect URI check runs.
        boolean isValid = super.validateRequest();
        if (!isValid) {
            return false;
        }

        if (!isValidRedirectUri()) {
            // The raw request value is turned from null into an empty string before quoting, so a
            // missing redirect URI still logs as a quoted empty value.
            logger.warn(
                    OAuth2LogTypes.OAUTH2_MESSAGE,
                    "Invalid OAuth 2.0 to token request: Invalid or missing redirect URI: "
                            + LogUtil.logSafeQuote(
                                    Strings.nullToEmpty(requestBean().getRedirectUriFromRequest())));
            sendOAuth2Error(OAuth2Error.INVALID_REQUEST, "Invalid or missing redirect URI");
            return false;
        }

        // Runs only after the check passes; exchangeAuthzCode later passes getValidatedRedirectUri
        // to the token manager, so the exchange relies on this step having happened during
        // validation.
        requestBean().promoteValidatedRedirectUri();

        return true;
    }

    private boolean isValidRedirectUri() {
        // Combines the client id, the verifier, the settings' requirement flag, whether the client
        // has a default redirect URI, and the request's redirect URI, if any, parsed with
        // URI.create. A malformed string makes URI.create throw IllegalArgumentException rather
        // than return false. Example: the request sends no redirect URI, so an empty Optional is
        // passed, and whether that is accepted depends on the requirement flag and the default
        // URI.
        return new OAuth2RedirectLocationValidation(
                        requestBean().knownClientId(),
                        redirectUriVerifier,
                        settings().isRequireRedirectUri(),
                        clientLoader
                                .loadClient(requestBean().knownClientId())
                                .defaultRedirectUri()
                                .isPresent(),
                        Optional.ofNullable(requestBean().getRedirectUriFromRequest())
                                .map(URI::create))
                .isRedirectUriFromRequestValid();
    }

    @Override
    public void handleValidatedRequest() {
        // The client is loaded again here, not reused from validation, and its client id appears
        // in the log and audit entries.
        OAuth2Client client = clientLoader.loadClient(requestBean().knownClientId());

        logger.info(
                "OAuth 2.0 Authorization Code exchange request received from client \""
                        + client.clientId()
                        + "\".");

        try {
            // A validated request is expected to carry a client authentication; its absence ends
            // the request with IllegalStateException instead of an OAuth 2.0 error.
            String responseBody =
                    exchangeAuthzCode(
                            client,
                            requestBean()
                                    .clientAuthentication()
                                    .orElseThrow(
                                            () ->
                                                    new IllegalStateException(
                                                            "No client authentication found.")));

            // The body is written without committing the response, so later processing can still
            // change headers or status.
            ResponseBodyWriter.writeBodyWithoutCommittingResponse(responseBody, getResponse());
        } catch (IOException e) {
            throw new FailureException("Unable to write response body.", e);
        }
    }

    /**
     * Returns the response body as a string and sets status and headers on the response as a side
     * effect. Callers must write the returned string themselves.
     */
    protected String exchangeAuthzCode(
            OAuth2Client client, OAuth2ClientAuthentication authentication) throws IOException {
        try {
            Optional<OAuth2RawAccessTokenContainer> accessToken =
                    tokenManager.exchangeAuthorizationCodeForAccessToken(
                            requestBean().getAuthorizationCode(),
                            client,
                            authentication,
                            requestBean().getPkceCodeVerifier(),
                            requestBean().getValidatedRedirectUri());
            // An empty result covers any code the token manager rejects. The client gets a 400
            // JSON invalid_grant without description, and the audit entry names the client.
            if (accessToken.isEmpty()) {
                AuditLogger.log(
                        OAuth2ProviderAuthzCodeExchangeRequestHandler.class,
                        "Client \""
                                + client.clientId()
                                + "\" tried to exchange an invalid Authorization Code. No Access Token was issued.");

                OAuth2Utils.markResponseAsBadRequestWithJson(getResponse());
                return OAuth2Utils.generateErrorResponseBody(
                        OAuth2Error.INVALID_GRANT, Optional.empty(), Optional.empty());
            }

            // Status and token headers are set only on the success path, before the body is
            // produced.
            setHeadersAndStatusToken(getResponse());

            // The user id is read from the issued access token only for the log and audit
            // messages.
            String user = accessToken.get().getAccessToken().getUserId().getValue();
            String accessTokenAsJson = writeAccessTokenToJson(accessToken.get());
            logAccessTokenIssued(client, user, accessTokenAsJson);

            return accessTokenAsJson;
        } catch (PersisterException e) {
            // Storage failures during the exchange are rethrown as StoreFailureException and do
            // not produce an OAuth 2.0 error body.
            throw new StoreFailureException(
                    "Unable to exchange Authorization Code for Access Token due to error in persistence.",
                    e);
        }
    }

    private void logAccessTokenIssued(
            OAuth2Client client, String user, String accessTokenAsJson) {
        // One message names the client and user. The debug entry adds the pretty-printed token
        // JSON after getMaskedAccessToken, and the audit entry holds only the message.
        String message =
                String.format(
                        "OAuth 2.0 Access Token issued to client %s for user %s",
                        LogUtil.quote(client.clientId()), LogUtil.quote(user));
        logger.debug(message + ":\n" + JsonCoding.toPrettyJson(getMaskedAccessToken(accessTokenAsJson)));
        AuditLogger.log(OAuth2ProviderAuthzCodeExchangeRequestHandler.class, message);
    }
}
