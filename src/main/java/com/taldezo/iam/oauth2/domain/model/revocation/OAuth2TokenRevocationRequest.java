/*
 * Turns an incoming servlet request into a Nimbus token revocation request, then exposes its token
 * value, its client ID and a client authentication payload. parse first converts the servlet
 * request into a Nimbus HTTPRequest and then parses it. A read failure or a parse failure is
 * logged at info level and gives an empty Optional instead of an exception. The accessors only
 * read the wrapped request, which the private constructor sets once.
 */
package com.taldezo.iam.oauth2.domain.model.revocation;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.ClientAuthenticationMethod;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2AuthClientId;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthenticationPayload;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.NoClientAuthenticationPayload;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.OAuth2ClientSecretAuthenticationPayload;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.method.KnownClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.TokenRevocationRequest;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.ClientSecretPost;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.JakartaServletUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.Optional;

public final class OAuth2TokenRevocationRequest {

    private final static ELogger LOG =
            ELoggerFactory.getLogger(OAuth2TokenRevocationRequest.class);

    private final TokenRevocationRequest tokenRevocationRequest;

    /**
     * Gives an empty Optional when the request cannot be read or is not a valid revocation
     * request, so callers can only learn the reason from the log.
     */
    public static Optional<OAuth2TokenRevocationRequest> parse(HttpServletRequest request) {
        return createHTTPRequest(request)
                .flatMap(httpRequest -> {
                    try {
                        return Optional.of(TokenRevocationRequest.parse(httpRequest));
                    } catch (ParseException e) {
                        // Only the exception message is logged, without the stack trace, unlike
                        // the read failure below.
                        LOG.info("Invalid OAuth 2.0 Token Revocation request: " + e.getMessage());
                        return Optional.empty();
                    }
                })
                .map(OAuth2TokenRevocationRequest::new);
    }

    private static Optional<HTTPRequest> createHTTPRequest(HttpServletRequest request) {
        try {
            // IOException raised while reading the servlet request is the only failure handled at
            // this stage.
            return Optional.of(JakartaServletUtils.createHTTPRequest(request));
        } catch (IOException e) {
            LOG.info("Error while handling OAuth 2.0 Token Revocation request.", e);
            return Optional.empty();
        }
    }

    public String getTokenValue() {
        return tokenRevocationRequest.getToken().getValue();
    }

    /**
     * Uses the ID from client authentication when the request has any; for an unauthenticated
     * public client it uses the client ID sent as a request parameter instead.
     */
    public String getClientId() {
        final ClientAuthentication clientAuthentication =
                tokenRevocationRequest.getClientAuthentication();
        if (clientAuthentication != null) {
            return clientAuthentication.getClientID().getValue();
        }
        return tokenRevocationRequest.getClientID().getValue();
    }

    public OAuth2ClientAuthenticationPayload getAuthenticationPayload() {
        return mapClientAuthenticationPayload(tokenRevocationRequest.getClientAuthentication());
    }

    /**
     * Only the two client-secret schemes produce a secret payload. A null authentication or any
     * other scheme, such as a JWT assertion, falls through to the shared no-authentication
     * payload, even though getClientId still returns that client's ID.
     */
    private static OAuth2ClientAuthenticationPayload mapClientAuthenticationPayload(
            final ClientAuthentication clientAuthentication) {

        if (clientAuthentication instanceof ClientSecretBasic) {
            return plainClientSecretAuthentication(
                    clientAuthentication,
                    ((ClientSecretBasic) clientAuthentication).getClientSecret(),
                    KnownClientAuthenticationMethod.BASIC_AUTH_CLIENT_SECRET);
        }

        if (clientAuthentication instanceof ClientSecretPost) {
            return plainClientSecretAuthentication(
                    clientAuthentication,
                    ((ClientSecretPost) clientAuthentication).getClientSecret(),
                    KnownClientAuthenticationMethod.POST_PARAMETERS_CLIENT_SECRET);
        }

        return NoClientAuthenticationPayload.NO_AUTHENTICATION_PAYLOAD;
    }

    private static OAuth2ClientAuthenticationPayload plainClientSecretAuthentication(
            final ClientAuthentication clientAuthentication,
            final Secret clientSecret,
            final ClientAuthenticationMethod method) {

        // Builds the payload from the authenticated client ID and the raw secret value, tagged
        // with the scheme the caller passed in.
        return OAuth2ClientSecretAuthenticationPayload.builder()
                .clientId(OAuth2AuthClientId.oAuth2AuthClientId(clientAuthentication.getClientID().getValue()))
                .clientIdFromRequest(Optional.empty())
                .secret(clientSecret.getValue())
                .method(method)
                .build();
    }

    @SuppressFBWarnings(justification = "generated code")
    private OAuth2TokenRevocationRequest(final TokenRevocationRequest tokenRevocationRequest) {
        this.tokenRevocationRequest = tokenRevocationRequest;
    }
}
