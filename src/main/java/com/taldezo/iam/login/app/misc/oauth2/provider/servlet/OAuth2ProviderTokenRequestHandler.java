package com.taldezo.iam.login.app.misc.oauth2.provider.servlet;

import com.taldezo.iam.base.misc.json.JsonCoding;
import com.taldezo.iam.core.misc.util.ServletUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthenticationPayload;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2CodeGrantRequestHandlerSettings;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2LogTypes;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentation;
import com.taldezo.iam.oauth2.domain.model.provider.OAuth2TokenEndpointRequestBean;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2RawAccessTokenContainer;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;
import com.taldezo.iam.oauth2.domain.service.clientauthentication.OAuth2ClientAuthenticationService;
import com.fasterxml.jackson.jr.ob.JSON;
import com.fasterxml.jackson.jr.ob.JSONComposer;
import com.fasterxml.jackson.jr.ob.comp.ObjectComposer;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract base-class for GrantTypes which interact with the <em>Token Endpoint</em>.
 */
public abstract class OAuth2ProviderTokenRequestHandler extends OAuth2ProviderClientConfigurationPresentRequestHandler {

    private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2ProviderTokenRequestHandler.class);

    /** JSON key for {@code access_token}. */
    protected static final String JSON_ACCESS_TOKEN = "access_token";

    /** JSON key for {@code refresh_token}. */
    protected static final String JSON_REFRESH_TOKEN = "refresh_token";

    /** JSON key for {@code token_type}. */
    protected static final String JSON_TOKEN_TYPE = "token_type";

    /** JSON key for {@code expires_in}. */
    protected static final String JSON_EXPIRES_IN = "expires_in";

    /** JSON type for {@code JSON_TOKEN_TYPE} denoting the bearer type (normally {@code "bearer"}). */
    protected static final String JSON_TOKEN_TYPE_BEARER = "bearer";

    /** JSON key for {@code scope}. */
    protected static final String JSON_SCOPE = "scope";


    private final OAuth2CodeGrantRequestHandlerSettings settings;
    private final OAuth2ClientAuthenticationService<OAuth2ClientAuthenticationPayload> authenticationService;

    private final OAuth2TokenRepresentation tokenRepresentation;

    /**
     * Constructor.
     *
     * @param state the state holder for {@link OAuth2ProviderRequestHandler} instances
     * @param settings the settings for Authorization Code Grant Type
     * @param requestBean the request information (as a bean) for {@link OAuth2ProviderTokenRequestHandler} instances
     * @param authenticationService the client authentication service used for Token Endpoint Requests
     * @param tokenRepresentation (logging) representation for secrets
     */
    public OAuth2ProviderTokenRequestHandler(OAuth2TokenEndpointState state, OAuth2CodeGrantRequestHandlerSettings settings,
                                             OAuth2TokenEndpointRequestBean requestBean,
                                             OAuth2ClientAuthenticationService<OAuth2ClientAuthenticationPayload> authenticationService,
                                             OAuth2TokenRepresentation tokenRepresentation) {

        super(state, requestBean);

        this.settings = settings;
        this.authenticationService = authenticationService;
        this.tokenRepresentation = tokenRepresentation;
    }

    @Override
    protected boolean validateRequest() {
        // Check for valid authentication
        // Sets the error response if not valid
        Optional<OAuth2ClientAuthentication> verifiedAuthentication = checkClientAuthentication();
        // Authentication is checked before client_id and the HTTP method, so a request failing
        // several checks gets access_denied first. Each failing branch has already sent the error
        // response when it returns false.
        if (verifiedAuthentication.isEmpty()) {
            sendOAuth2Error(OAuth2Error.ACCESS_DENIED, "Authentication failed.");
            return false;
        }

        // Save client information (for later use, e.g. generating JWT Access Tokens)
        requestBean().setClientAuthentication(verifiedAuthentication.get());

        // Check if client_id belongs to a known client
        if (!requestBean().isClientKnown()) {
            // Illegal request, no 'client_id' was provided, but no client authentication was used
            LOG.warn(OAuth2LogTypes.OAUTH2_MESSAGE, "Invalid OAuth 2.0 Token Request: No Client ID provided in request and no Token Endpoint Authentication is configured.");
            sendOAuth2Error(OAuth2Error.INVALID_REQUEST, "No client_id found.");
            return false;
        }

        // Only POST requests
        if (!ServletUtils.isPOST(getRequest())) {
            LOG.warn(OAuth2LogTypes.OAUTH2_MESSAGE, "OAuth 2.0 Token Request: Invalid HTTP Method: only 'POST' is allowed "
                                  + "but got '" + getRequest().getMethod() + "'");
            sendOAuth2Error(OAuth2Error.INVALID_REQUEST, "Only HTTP POST is allowed.");
            return false;
        }

        return true;
    }

    /**
     * Helper method to set the status code, content type and headers (no cache) on the response.
     *
     * @param response the response to set the headers for
     */
    protected final void setHeadersAndStatusToken(HttpServletResponse response) {
        // The status is always 200, so this suits only successful token responses. no-store and
        // no-cache keep responses that carry tokens out of caches.
        response.setStatus(HttpServletResponse.SC_OK);
        response.setHeader("Cache-Control", "no-store");
        response.setHeader("Pragma", "no-cache");
        response.setContentType("application/json;charset=UTF-8");
    }


    // *********************************************************************************************
    // Private helpers
    // *********************************************************************************************

    private Optional<OAuth2ClientAuthentication> checkClientAuthentication() {
        // A request without an authentication payload yields an empty result and is denied, just
        // like a payload the service rejects.
        return requestBean()
                .authenticationPayload()
                .flatMap(authenticationService::authorize);
    }

    /**
     * Writes the given token container into a JSON string. The format is the same all Grant Types use.
     * <p>
     * <b>NOTE:</b> All non 200 responses must write an JSON Error Response of the form
     * <pre>
     *      {"error":"invalid_grant"
     *      ["error_description":"Human-readable ASCII text providing additional information, used to assist the client developer in understanding the error that occurred."]
     *      ["error_uri":"A URI identifying a human-readable web page with information about the error, used to provide the client developer with additional information about the error."]}
     * </pre>
     * See <a href="https://tools.ietf.org/html/rfc6749#section-5.2">RFC 6749, Error Response specification</a>.
     *
     * @param accessTokenContainer the container with all token information
     * @return the JSON string representation of the token container
     * @throws IOException if an I/O error occurs during JSON serialization
     */
    protected String writeAccessTokenToJson(OAuth2RawAccessTokenContainer accessTokenContainer) throws IOException {

        // Keys are written in a fixed order: access_token, token_type, then the optional
        // expires_in and refresh_token, and scope last. The token type is always bearer.
        ObjectComposer<JSONComposer<String>> json =
                JSON.std.composeString()
                        .startObject()
                        .put(JSON_ACCESS_TOKEN, accessTokenContainer.getRawAccessTokenString())
                        .put(JSON_TOKEN_TYPE, JSON_TOKEN_TYPE_BEARER);

        if (accessTokenContainer.getAccessToken().getExpiresIn().isPresent()) {
            json.put(JSON_EXPIRES_IN, accessTokenContainer.getAccessToken().getExpiresIn().get());
        }

        if (accessTokenContainer.getRawRefreshTokenString().isPresent()) {
            json.put(JSON_REFRESH_TOKEN, accessTokenContainer.getRawRefreshTokenString().get());
        }

        // scope is always written, and an empty set gives an empty string. Names are joined by
        // single spaces in the set's iteration order, e.g. openid and profile give "openid
        // profile". end() closes the object and finish() yields the string.
        return json.put(JSON_SCOPE,
                        StringUtils.join(
                                OAuth2Scope.convertToScopeNames(accessTokenContainer.getAccessToken().getScopes().scopesAsSet()),
                                " ")
                ).end()
                .finish();
    }

    /**
     * Returns masked value (if new value is available based on the secret/access token secrets obfuscation).
     *
     * @param entry to be masked
     * @return the masked value
     */
    protected final Object maskResponseValue(Map.Entry<String, ?> entry) {
        // This goes through the overridable isSecretTokenResponseParam, so keys a subclass adds
        // are masked here as well.
        if (isSecretTokenResponseParam(entry.getKey())) {
            return maskSecretValue(entry.getValue());
        } else {
            return entry.getValue();
        }
    }

    /**
     * Returns whether the parameter as key of the map is a secret token.
     *
     * @param param the param name to be checked
     * @return true if the param is a secrete token
     */
    protected boolean isSecretTokenResponseParam(String param) {
        // Only these two keys count as secret here, and every other value, including scope and
        // expires_in, passes through unmasked. Subclasses widen the set by overriding.
        return JSON_ACCESS_TOKEN.equals(param) || JSON_REFRESH_TOKEN.equals(param);
    }

    /**
     * Returns a map with the object values. Similar to {@link JsonCoding#fromJson(String)} except that all secret/access token values are obfuscated.
     *
     * These tokens must not get into the logfiles (in plain text).
     *
     * @param accessTokenAsJson a JSON string representation which is converted to a map of object values
     * @return the associated map of object values
     */
    protected final Map<String, Object> getMaskedAccessToken(String accessTokenAsJson) {
        // Masking works on the parsed map, and the returned string-valued map is a new one, so the
        // input JSON is left untouched.
        Map<String, Object> jsonObject = JsonCoding.fromJson(accessTokenAsJson);
        return maskTokenSecrets(jsonObject.entrySet());
    }

    private Map<String, Object> maskTokenSecrets(Set<Map.Entry<String, Object>> entrySet) {
        // The first pass replaces every value by its toString form, so the result holds only
        // strings, e.g. an expires_in of 3600 becomes "3600". The second pass then masks by key.
        // The keys come from a map, so neither toMap call meets a duplicate.
        return entrySet.stream()
                       .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().toString()))
                       .entrySet()
                       .stream()
                       .collect(Collectors.toMap(Map.Entry::getKey, this::maskResponseValue));
    }

    /**
     * Takes the given secret intended for the token response (not for logging) and returns a masked one
     * (according to the code tracing configuration).
     *
     * @param value the secret value to be masked
     */
    private String maskSecretValue(Object value) {
        // A null secret stays null instead of being handed to the token representation.
        return (value != null)
                ? tokenRepresentation.apply(value.toString())
                : null;
    }

    // *********************************************************************************************
    // Getters
    // *********************************************************************************************

    /**
     * Returns the OAuth 2.0 Authorization Code Grant Type specific settings.
     *
     * @return the {@code OAuth2CodeGrantRequestHandlerSettings} settings
     */
    protected final OAuth2CodeGrantRequestHandlerSettings settings() {
        return settings;
    }

}
