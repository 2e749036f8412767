/*
 * Collects OAuth2 response parameters and renders them as an OAuth2Response in one of three
 * response modes. Each add method stores its value under the parameter name taken from OAuth2Param
 * and returns the builder for chaining. buildResponse reads the error and error description back
 * out for the response object. It then places every parameter in the query string of the base URI,
 * in its fragment, or in form-post parameters while leaving the URI unchanged.
 */
package com.taldezo.iam.oauth2.domain.model.response;

import com.taldezo.iam.base.domain.service.uri.IamUriBuilder;
import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.oauth2.domain.model.FormPostParameters;
import com.taldezo.iam.oauth2.domain.model.OAuth2Param;
import com.taldezo.iam.oauth2.domain.model.OAuth2Response;
import com.taldezo.iam.oauth2.domain.model.OAuth2ResponseMode;
import com.google.common.annotations.VisibleForTesting;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class OAuth2ResponseBuilder {

    private final URI baseUri;
    /**
     * The map is insertion-ordered and keyed by parameter name; adding the same parameter twice
     * keeps its first position but replaces its value.
     */
    private final Map<String, String> parameters;
    private final OAuth2ResponseMode responseMode;

    public OAuth2ResponseBuilder(URI baseUri, OAuth2ResponseMode responseMode) {
        this.baseUri = baseUri;
        this.parameters = new LinkedHashMap<>();
        this.responseMode = responseMode;
    }

    public OAuth2ResponseBuilder addSessionState(String value) {
        addParameter(OAuth2Param.SESSION_STATE.getParameterName(), value);
        return this;

    }

    public OAuth2ResponseBuilder addError(String value) {
        addParameter(OAuth2Param.ERROR.getParameterName(), value);
        return this;
    }

    public OAuth2ResponseBuilder addErrorDescription(String value) {
        addParameter(OAuth2Param.ERROR_DESCRIPTION.getParameterName(), value);
        return this;
    }

    public OAuth2ResponseBuilder addState(String value) {
        addParameter(OAuth2Param.STATE.getParameterName(), value);
        return this;
    }

    public OAuth2ResponseBuilder addIdToken(String value) {
        addParameter(OAuth2Param.ID_TOKEN.getParameterName(), value);
        return this;
    }

    public OAuth2ResponseBuilder addAccessToken(String value) {
        addParameter(OAuth2Param.ACCESS_TOKEN.getParameterName(), value);
        return this;
    }

    public OAuth2ResponseBuilder addTokenType(String value) {
        addParameter(OAuth2Param.TOKEN_TYPE.getParameterName(), value);
        return this;
    }

    public OAuth2ResponseBuilder addExpiresIn(String value) {
        addParameter(OAuth2Param.EXPIRES_IN.getParameterName(), value);
        return this;
    }

    public OAuth2ResponseBuilder addAuthzCode(String value) {
        addParameter(OAuth2Param.AUTHZ_CODE.getParameterName(), value);
        return this;
    }

    /**
     * Every add method goes through here, and the name is not restricted, so any additional
     * parameter can be stored this way.
     */
    @VisibleForTesting
    OAuth2ResponseBuilder addParameter(String name, String value) {
        parameters.put(name, value);
        return this;
    }

    public OAuth2Response buildResponse() {
        // Error and description are read back from the map, so they stay empty unless a value was
        // stored under those names.
        Optional<String> error = Optional.ofNullable(parameters.get(OAuth2Param.ERROR.getParameterName()));
        Optional<String> errorDescription =
                Optional.ofNullable(parameters.get(OAuth2Param.ERROR_DESCRIPTION.getParameterName()));

        // The switch covers all three modes, and every branch passes the same error and
        // description.
        return switch (responseMode) {
            case QUERY_STRING -> new OAuth2Response(error, errorDescription, getQueryStringParametersUri(), Optional.empty());
            case FRAGMENT -> new OAuth2Response(error, errorDescription, getFragmentParametersUri(), Optional.empty());
            // In form-post mode the parameter map itself is handed to FormPostParameters and the
            // base URI is returned unchanged.
            case FORM_POST -> new OAuth2Response(error, errorDescription, baseUri, Optional.of(new FormPostParameters(parameters)));
        };
    }

    /**
     * Each stored parameter becomes a query parameter on a builder seeded with the base URI, in
     * the map's iteration order.
     */
    private URI getQueryStringParametersUri() {
        IamUriBuilder builder = IamUriBuilder.fromUri(baseUri);
        parameters.forEach(builder::queryParam);
        return builder.build();
    }

    private URI getFragmentParametersUri() {
        // With no parameters, the base URI is returned as is instead of gaining an empty fragment.
        if (parameters.isEmpty()) {
            return baseUri;
        }
        // Each key and value is URL encoded and the pairs are joined with ampersands, so the
        // entries a=1 and b=x y become a fragment like a=1&b= followed by the encoded form of "x
        // y".
        return IamUriBuilder.fromUri(baseUri)
            .fragment(parameters
                .entrySet()
                .stream()
                .map(entry -> UrlUtils.urlEncodeUrlParameter(entry.getKey())
                    + "="
                    + UrlUtils.urlEncodeUrlParameter(entry.getValue()))
                .collect(Collectors.joining("&")))
            .build();
    }
}
