/*
 * Turns an HTTP request into a client-secret authentication payload by asking the injected secret
 * method for the client ID and secret. It returns empty when either is missing. Otherwise it
 * builds a payload that also records the raw client_id request parameter and the method, for the
 * verifier to check later.
 */
package com.taldezo.iam.oauth2.domain.service.clientauthentication.clientsecret;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2AuthClientId;
import com.taldezo.iam.oauth2.api.domain.model.http.OAuth2HttpRequest;
import com.taldezo.iam.oauth2.api.domain.service.clientauthentication.OAuth2ClientAuthenticationParser;
import com.taldezo.iam.oauth2.domain.model.OAuth2Param;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.OAuth2ClientSecretAuthenticationPayload;

import java.util.Optional;
import java.util.function.Predicate;

public final class OAuth2ClientSecretAuthenticationParser implements OAuth2ClientAuthenticationParser<OAuth2ClientSecretAuthenticationPayload> {

    private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2ClientSecretAuthenticationParser.class);

    private final OAuth2ClientSecretMethod clientSecretMethod;

    public OAuth2ClientSecretAuthenticationParser(OAuth2ClientSecretMethod clientSecretMethod) {
        this.clientSecretMethod = clientSecretMethod;
    }

    @Override
    public Optional<OAuth2ClientSecretAuthenticationPayload> parse(OAuth2HttpRequest request) {
        // Both values are parsed before the check below, so each missing one is logged even when
        // the other is missing too.
        Optional<String> clientId = parseClientId(request);
        Optional<String> clientSecret = parseClientSecret(request);
        if (clientId.isEmpty() || clientSecret.isEmpty()) {
            return Optional.empty();
        }

        // clientIdFromRequest keeps the client_id parameter as sent, so the verifier can check
        // that it agrees with the ID taken from the authentication.
        return Optional.of(OAuth2ClientSecretAuthenticationPayload.builder()
                .clientId(OAuth2AuthClientId.oAuth2AuthClientId(clientId.get()))
                .clientIdFromRequest(request.getParameter(OAuth2Param.CLIENT_ID.getParameterName()))
                .secret(clientSecret.get())
                .method(clientSecretMethod.clientAuthenticationMethod())
                .build());
    }

    private Optional<String> parseClientId(OAuth2HttpRequest request) {
        // Blank IDs, such as an all-whitespace one, count as missing.
        Optional<String> clientId = clientSecretMethod.getClientIdFromRequest(request).filter(Predicate.not(String::isBlank));
        if (clientId.isEmpty()) {
            LOG.info("Client ID could not be extracted from authentication.");
        }
        return clientId;
    }

    private Optional<String> parseClientSecret(OAuth2HttpRequest request) {
        // Only an empty secret counts as missing; a whitespace-only secret is kept and left for
        // the verifier to compare.
        Optional<String> clientSecret = clientSecretMethod.getClientSecretFromRequest(request)
                .filter(Predicate.not(String::isEmpty));
        if (clientSecret.isEmpty()) {
            LOG.info("Client Secret could not be extracted from authentication.");
        }
        return clientSecret;

    }

}
