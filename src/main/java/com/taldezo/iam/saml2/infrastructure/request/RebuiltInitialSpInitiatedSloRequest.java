package com.taldezo.iam.saml2.infrastructure.request;

import com.taldezo.iam.core.domain.model.http.HttpRequestMethod;

import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;
import lombok.Singular;

/**
 * A HTTP Servlet Request based on a different request object, but adapted to the needs of the SP initiated SLO
 * workflow:
 * <ul>
 *     <li>The HTTP Method can be changed</li>
 *     <li>The request URI can be different</li>
 *     <li>The query string can be different</li>
 * </ul>
 */
public final class RebuiltInitialSpInitiatedSloRequest extends HttpServletRequestWrapper {
    /**
     * Parameters come only from the builder; the wrapped request's parameters are never consulted
     * by getParameter.
     */
    private final Map<String, String> parameters;
    private final Optional<HttpRequestMethod> httpMethod;
    private final Optional<String> requestUri;
    private final Optional<String> queryString;

    @Builder
    RebuiltInitialSpInitiatedSloRequest(@NonNull HttpServletRequest request,
        @Nullable HttpRequestMethod httpMethod,
        @Nullable String requestUri,
        @Nullable String queryString,
        @Singular Map<String, String> parameters) {
        super(request);
        // A null argument means "keep the wrapped request's value"; the getters below fall back to
        // super in that case.
        this.httpMethod = Optional.ofNullable(httpMethod);
        this.requestUri = Optional.ofNullable(requestUri);
        this.queryString = Optional.ofNullable(queryString);
        // The read-only view keeps the parameters from being changed through this request.
        this.parameters = Collections.unmodifiableMap(parameters);
    }

    /**
     * @return the HTTP Method of the request, overridden if the new HTTP Method is present
     */
    @Override
    public String getMethod() {
        // Uses the enum constant name as the method string, e.g. POST gives "POST".
        return httpMethod.map(Enum::name).orElseGet(super::getMethod);
    }

    /**
     * @return The request URI of the request, overridden if the new URI is present
     */
    @Override
    public String getRequestURI() {
        return requestUri.orElseGet(super::getRequestURI);
    }

    /**
     * @return the Query String of the request, overridden if the new Query String is present
     */
    @Override
    public String getQueryString() {
        return queryString.orElseGet(super::getQueryString);
    }

    /**
     * @param name the parameter name
     * @return the parameter value, if set
     */
    @Override
    public String getParameter(String name) {
        // Unlike method, URI and query string, there is no fallback here: a name not given to the
        // builder yields null.
        return parameters.get(name);
    }

}
