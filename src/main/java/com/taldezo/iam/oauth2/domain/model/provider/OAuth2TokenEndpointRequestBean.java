package com.taldezo.iam.oauth2.domain.model.provider;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2AuthClientId;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthenticationPayload;
import com.taldezo.iam.oauth2.domain.model.logging.HidingTokenRepresentation;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentation;

import jakarta.annotation.Nullable;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

/**
 * Bean that holds state of token endpoint requests.
 */
public class OAuth2TokenEndpointRequestBean implements Serializable {

    /**
     * This is the raw client ID taken from the request. It may name a client that does not exist
     * and is null until set.
     */
    private String clientIdFromRequest;
    /**
     * This stays empty until promoteClientIdToKnownClientId runs. Until then, knownClientId()
     * throws.
     */
    private Optional<OAuth2ClientId> knownClientId = Optional.empty();
    @Nullable
    private String redirectUriFromRequest;
    /**
     * If set, we reviewed the authenticated client has a valid redirect URI. Prevents from
     * accidentally using a redirect URI from an unvalidated URI.
     */
    private boolean requestUriFromRequestValidated;
    private String grantType;
    private String authorizationCode;
    private String refreshToken;
    @Getter
    @Setter
    @NonNull
    private Optional<String> pkceCodeVerifier = Optional.empty();
    /**
     * By default, token values in toString are hidden. Replacing this changes how the
     * authorization code, refresh token and PKCE verifier appear in logs.
     */
    private OAuth2TokenRepresentation tokenRepresentation = new HidingTokenRepresentation();
    /**
     * This may be null. It is exposed only through the Optional-returning accessor.
     */
    private OAuth2ClientAuthenticationPayload authenticationPayload;
    // Only present if there was a client authentication
    private OAuth2ClientAuthentication clientAuthentication;

    @Nullable
    public String getClientIdFromRequest() {
        return clientIdFromRequest;
    }

    /**
     * Sets the clientId from the request, which may not point to a known client.
     *
     * @param clientIdFromRequest The client ID from the received request.
     * @return The current instance.
     */
    public OAuth2TokenEndpointRequestBean setClientIdFromRequest(final String clientIdFromRequest) {
        this.clientIdFromRequest = clientIdFromRequest;
        return this;
    }

    public OAuth2ClientId knownClientId() {
        // The client ID comes from the request and may be null, so it is quoted through LogUtil
        // before going into the message.
        return knownClientId.orElseThrow(() -> new FailureException("Not (yet) verified, that the client " + LogUtil.logSafeQuote(getClientIdFromRequest()) + " is known!"));
    }

    public boolean isClientKnown() {
        return knownClientId.isPresent();
    }

    /**
     * Marks client ID to be existing.
     */
    public void promoteClientIdToKnownClientId() {
        // Promotion needs a client ID to copy. Calling this before setClientIdFromRequest throws.
        if (clientIdFromRequest == null) {
            throw new FailureException("The clientId can not be promoted to an known clientId because the clientId was not set yet!");
        }
        // The current value is copied here. Setting a different request client ID later does not
        // change the known ID.
        this.knownClientId = Optional.of(OAuth2ClientId.oAuth2ClientId(clientIdFromRequest));
    }

    /**
     * Marks the redirect_uri as validated. Use this in case the client either didn't send a redirect_uri
     * or you have validated it.
     */
    public void promoteValidatedRedirectUri() {
        // This flag is never cleared, not even when setRedirectUriFromRequest changes the URI
        // afterwards. Call this only once the final URI is set.
        this.requestUriFromRequestValidated = true;
    }

    /**
     * Gives access to the authentication payload, that was sent by the client during authentication.
     */
    public Optional<OAuth2ClientAuthenticationPayload> authenticationPayload() {
        return Optional.ofNullable(this.authenticationPayload);
    }

    /**
     * Sets authentication payload.
     */
    public void authenticationPayload(final OAuth2ClientAuthenticationPayload authenticationPayloadFromRequest) {
        this.authenticationPayload = authenticationPayloadFromRequest;
    }

    /**
     * May be set if client sent one, but not yet validated if it matches any valid redirect URI of the client.
     */
    @Nullable
    public String getRedirectUriFromRequest() {
        return redirectUriFromRequest;
    }

    public Optional<String> getValidatedRedirectUri() {
        // This keeps an unvalidated redirect URI from being handed out.
        if (!requestUriFromRequestValidated) {
            throw new IllegalStateException("redirect_uri was not yet validated");
        }

        // The result is empty when the client sent no redirect URI and the request was still
        // marked as validated.
        return Optional.ofNullable(this.redirectUriFromRequest);
    }

    /**
     * This does not reset the validation flag.
     */
    public void setRedirectUriFromRequest(@Nullable String redirectUriFromRequest) {
        this.redirectUriFromRequest = redirectUriFromRequest;
    }

    @Nullable
    public String getGrantType() {
        return grantType;
    }

    public void setGrantType(String grantType) {
        this.grantType = grantType;
    }

    @Nullable
    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(final String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    @Nullable
    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setTokenRepresentation(OAuth2TokenRepresentation tokenRepresentation) {
        this.tokenRepresentation = tokenRepresentation;
    }

    @Override
    public String toString() {
        // The output has one "key = value" line per set field. Fields whose value is null or empty
        // are omitted.
        return fieldsMap().entrySet().stream()
                          .map(e -> e.getKey() + " = " + e.getValue())
                          .collect(Collectors.joining("\n"));
    }

    private Map<String, Object> fieldsMap() {
        // LinkedHashMap keeps the lines in the order the fields are added below.
        Map<String, Object> fieldsMap = new LinkedHashMap<>();

        addIfNotNull(fieldsMap, "Client ID", clientIdFromRequest);
        addIfPresent(fieldsMap, "Client ID from existing client", knownClientId.map(OAuth2ClientId::id));
        addIfPresent(fieldsMap, "Client ID from authentication", authenticationPayload().flatMap(OAuth2ClientAuthenticationPayload::clientId).map(OAuth2AuthClientId::id));
        addIfNotNull(fieldsMap, "Redirect URI", redirectUriFromRequest);
        addIfNotNull(fieldsMap, "Grant Type", grantType);
        // Secret values pass through tokenRepresentation before they are logged.
        addIfNotNull(fieldsMap, "Authorization Code", maskSecretValue(authorizationCode));
        addIfNotNull(fieldsMap, "Refresh Token", maskSecretValue(refreshToken));
        addIfNotNull(fieldsMap, "PKCE verifier", maskSecretValue(pkceCodeVerifier.orElse(null)));

        return fieldsMap;
    }

    private static void addIfNotNull(final Map<String, Object> map, final String key, final Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    private static void addIfPresent(final Map<String, Object> map, final String key, final Optional<String> value) {
        if (value.isPresent()) {
            map.put(key, value.get());
        }
    }

    /**
     * Null stays null, so addIfNotNull drops the entry instead of passing null to the
     * representation.
     */
    private String maskSecretValue(String value) {
        if (value != null) {
            return tokenRepresentation.apply(value);
        }

        return null;
    }

    /**
     * Mark that client has authenticated itself successfully.
     *
     * @param clientAuthentication The verified client authentication.
     */
    public void setClientAuthentication(OAuth2ClientAuthentication clientAuthentication) {
        // Passing null clears the mark, and clientAuthentication() then returns empty.
        this.clientAuthentication = clientAuthentication;
    }

    /**
     * Get marked client authentication, if any.
     *
     * @return The client authentication.
     * @see #setClientAuthentication(OAuth2ClientAuthentication)
     */
    public Optional<OAuth2ClientAuthentication> clientAuthentication() {
        return Optional.ofNullable(clientAuthentication);
    }
}
