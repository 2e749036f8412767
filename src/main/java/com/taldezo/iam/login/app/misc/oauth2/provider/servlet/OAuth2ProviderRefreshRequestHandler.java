/*
 * Serves token endpoint requests that use a refresh token to obtain a new access token. The class
 * does not override validateRequest, so the inherited handleRequest applies only the
 * OAuth2ProviderTokenRequestHandler checks before handleValidatedRequest. That method asks the
 * code grant token manager to refresh with the request's refresh token, the loaded client and its
 * client authentication, then writes either the new token JSON or an invalid_grant error without
 * committing the response. Every issued token is audit-logged, and the token itself appears only
 * masked in debug output.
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
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientLoader;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2CodeGrantRequestHandlerSettings;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentation;
import com.taldezo.iam.oauth2.domain.model.provider.OAuth2TokenEndpointRequestBean;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2RawAccessTokenContainer;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;
import com.taldezo.iam.oauth2.domain.service.clientauthentication.OAuth2ClientAuthenticationService;
import com.taldezo.iam.oauth2.domain.service.codegrant.OAuth2CodeGrantTokenManager;

import java.io.IOException;
import java.util.Optional;

public final class OAuth2ProviderRefreshRequestHandler extends OAuth2ProviderTokenRequestHandler {

    /**
     * Created with the integration-log flag from the settings, so integration logging can be
     * switched on or off per configuration.
     */
    private final ELogger logger;
    private final OAuth2ClientLoader clientLoader;
    /**
     * Returns an empty Optional when it issues no new access token for the refresh token and
     * client.
     */
    private final OAuth2CodeGrantTokenManager tokenManager;

    public OAuth2ProviderRefreshRequestHandler(
            OAuth2TokenEndpointState state,
            OAuth2CodeGrantRequestHandlerSettings config,
            OAuth2TokenEndpointRequestBean parameterBean,
            OAuth2ClientAuthenticationService<OAuth2ClientAuthenticationPayload>
                    authenticationService,
            OAuth2TokenRepresentation tokenRepresentation,
            OAuth2ClientLoader clientLoader,
            OAuth2CodeGrantTokenManager tokenManager) {
        super(state, config, parameterBean, authenticationService, tokenRepresentation);
        this.logger =
                IntegrationLogger.getLogger(
                        OAuth2ProviderAuthzCodeExchangeRequestHandler.class,
                        config.isIntegrationLogEnabled());
        this.clientLoader = clientLoader;
        this.tokenManager = tokenManager;
    }

    @Override
    public void handleValidatedRequest() {
        // The client id is logged as sent in the request bean, before any token work is done.
        logger.info("OAuth 2.0 refresh request received from " + LogUtil.quote(requestBean().knownClientId()) + ".");

        try {
            String responseBody = refreshAccessToken();

            // Writing without committing leaves status and headers open to later changes.
            ResponseBodyWriter.writeBodyWithoutCommittingResponse(responseBody, getResponse());
        } catch (IOException e) {
            throw new FailureException("Unable to write response body.", e);
        }
    }

    /**
     * Returns the body to write and sets the response status and headers itself. Callers only need
     * to write the returned string.
     */
    private String refreshAccessToken() throws IOException {
        try {
            // The client is loaded by the request bean's known client id. A missing client
            // authentication throws FailureException before the token manager is called.
            Optional<OAuth2RawAccessTokenContainer> accessToken =
                    tokenManager.refreshAccessToken(
                            requestBean().getRefreshToken(),
                            clientLoader.loadClient(requestBean().knownClientId()),
                            requestBean()
                                    .clientAuthentication()
                                    .orElseThrow(
                                            () ->
                                                    new FailureException(
                                                            "Client authentication not found.")));

            // Any refresh the token manager declines, such as one with an invalid refresh token,
            // gets a 400 JSON invalid_grant response with no description, plus an audit entry
            // naming the client.
            if (accessToken.isEmpty()) {
                AuditLogger.log(
                        getClass(),
                        "Client "
                                + LogUtil.quote(requestBean().knownClientId())
                                + " tried to refresh access token without a valid refresh token. No new access token was issued.");

                OAuth2Utils.markResponseAsBadRequestWithJson(getResponse());
                return OAuth2Utils.generateErrorResponseBody(
                        OAuth2Error.INVALID_GRANT, Optional.empty(), Optional.empty());
            }

            // Token status and headers are set only when a token was issued.
            setHeadersAndStatusToken(getResponse());
            String user = accessToken.get().getAccessToken().getUserId().getValue();
            String accessTokenAsJson = writeAccessTokenToJson(accessToken.get());
            logAccessTokenIssued(user, accessTokenAsJson);

            return accessTokenAsJson;
        } catch (PersisterException e) {
            // Persistence errors escape as StoreFailureException and no OAuth 2.0 error body is
            // written.
            throw new StoreFailureException(
                    "Unable to refresh access token due to error in persistence", e);
        }
    }

    private void logAccessTokenIssued(String user, String accessTokenAsJson) {
        // The check avoids building the pretty-printed masked token JSON when debug output is off.
        if (logger.isDebugEnabled()) {
            logger.debug(
                    "OAuth 2.0 Token Refresh - issued new tokens to client "
                            + LogUtil.quote(requestBean().knownClientId())
                            + ":\n"
                            + JsonCoding.toPrettyJson(getMaskedAccessToken(accessTokenAsJson)));
        }
        // The audit entry is always written on success and names the client and user, but never
        // the token.
        AuditLogger.log(
                getClass(),
                String.format(
                        "Client %s successfully refreshed access token for user %s.",
                        LogUtil.quote(requestBean().knownClientId()), LogUtil.quote(user)));
    }
}
