/*
 * Enforces CORS for REST requests in two phases. As a request filter it rejects cross-origin
 * requests whose origin matches no configured pattern, and it answers allowed OPTIONS preflights
 * directly. As a response filter it adds the allow-origin header and the static CORS headers to
 * responses for allowed cross-origin requests. A request counts as cross-origin when it has an
 * Origin header that is either not a valid origin by Tomcat's rules or does not match the request
 * URL under the configured lax or strict comparison. The request URL comes from the gateway-aware
 * information service, with a servlet-based fallback.
 */
package com.taldezo.iam.common.infrastructure.filter.security;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.application.configuration.meta.ConfigurationMetaData;
import com.taldezo.iam.common.domain.model.request.RequestUrl;
import com.taldezo.iam.common.domain.service.request.HttpRequestInformationService;
import com.taldezo.iam.common.domain.service.request.HttpServletRequestInformationService;
import com.taldezo.iam.common.infrastructure.filter.general.FilterPriority;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.base.Strings;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.net.URI;
import java.util.Map;

import lombok.Builder;

import org.apache.tomcat.util.http.RequestUtil;

@Provider
@Priority(FilterPriority.HTTP_SECURITY_CORS)
@Builder
public final class CorsFilter implements ContainerRequestFilter, ContainerResponseFilter {
    private static final int MAX_AGE = 60 * 10; // tell the browser to cache the preflight request for up to ten
    // minutes
    private static final String ALLOWED_METHODS = "GET, POST, DELETE, PUT, PATCH";
    private static final String ALLOWED_HEADERS = "content-type, authorization, cache-control, pragma, "
            + "if-modified-since, x-same-domain";
    /**
     * Built once at class initialization; Map.of yields an immutable map, shared by the preflight
     * reply and the response filter.
     */
    private static final Map<String, Object> STATIC_CORS_HEADERS = getStaticCorsHeaders();

    private static final ELogger LOG = ELoggerFactory.getLogger(CorsFilter.class);

    private final jakarta.inject.Provider<SecuritySettings> securitySettings;
    private final jakarta.inject.Provider<HttpRequestInformationService> requestInformationService;
    private final jakarta.inject.Provider<HttpServletRequestInformationService> fallbackRequestInformationService;
    private final jakarta.inject.Provider<ConfigurationMetaData> configurationMetaData;

    @Inject
    public CorsFilter(final jakarta.inject.Provider<SecuritySettings> securitySettings,
            final jakarta.inject.Provider<HttpRequestInformationService> requestInformationService,
            final jakarta.inject.Provider<HttpServletRequestInformationService> fallbackRequestInformationService,
            final jakarta.inject.Provider<ConfigurationMetaData> configurationMetaData) {
        this.securitySettings = securitySettings;
        this.requestInformationService = requestInformationService;
        this.fallbackRequestInformationService = fallbackRequestInformationService;
        this.configurationMetaData = configurationMetaData;
    }

    @Override
    public void filter(final ContainerRequestContext requestContext) {
        // This is resolved before the Origin header is examined, so a missing request URL raises a
        // FailureException even for requests without an Origin header.
        URI requestUri = getCorsRelevantRequestUri();
        String origin = requestContext.getHeaderString("Origin");
        if (!isCorsRequest(origin, requestUri)) {
            return;
        }

        // Cross-origin requests from an origin matching no allowed pattern are aborted with a
        // forbidden response, preflights included.
        if (!isWhitelisted(origin)) {
            denyForOrigin(requestContext, origin, requestUri);
            return;
        }

        // Only allowed preflights are answered here; other allowed cross-origin requests continue
        // to the resource and get their headers in the response phase.
        if ("OPTIONS".equals(requestContext.getMethod())) {
            handlePreflightCheck(requestContext, origin);
        }
    }

    private static void denyForOrigin(final ContainerRequestContext requestContext, final String origin,
            final URI requestUri) {
        requestContext.abortWith(ErrorResponse.forbidden()
                .log("CORS filter is denying origin " + LogUtil.logSafeQuote(origin) + " for request URL "
                        + LogUtil.logSafeQuote(requestUri))
                .build().toResponse());
    }

    private static void handlePreflightCheck(final ContainerRequestContext requestContext, final String origin) {
        // The request's own origin is echoed rather than a wildcard, because browsers refuse a
        // wildcard origin when credentials are allowed, as the static headers do.
        var response = Response.ok()
                .header("Access-Control-Allow-Origin", origin) // return origin header value
                .header("Access-Control-Max-Age", MAX_AGE);
        STATIC_CORS_HEADERS.forEach(response::header);
        requestContext.abortWith(response.build());
    }

    private URI getCorsRelevantRequestUri() {
        // Prefers the URL derived from the gateway settings and falls back to the servlet request
        // only when that service yields none.
        return requestInformationService.get().getRequestUrl()
                .map(RequestUrl::getUri)
                .orElseGet(this::fallback);
    }

    private URI fallback() {
        LOG.debug("Could not determine request URI from configured Gateway/Microgateway, using the URI from the "
                + "request. Are Gateway settings configured without using a Gateway?");
        // If the servlet-based service has no URL either, the whole filter call fails with a
        // FailureException.
        return fallbackRequestInformationService.get().getRequestUrl()
                .map(RequestUrl::getUri)
                .orElseThrow(() -> new FailureException("Request URL not available for CORS filtering"));
    }

    @Override
    public void filter(final ContainerRequestContext requestContext,
            final ContainerResponseContext responseContext) {
        // Until the configuration metadata is present and active, responses go out without any
        // CORS headers.
        if (!configurationMetaData.get().isPresentAndActive()) {
            // not fully configured yet
            return;
        }

        if (!Strings.isNullOrEmpty(responseContext.getHeaderString("Access-Control-Allow-Origin"))) {
            // some resource already set this -> do not interfere
            return;
        }

        String origin = requestContext.getHeaderString("Origin");
        URI requestUri = getCorsRelevantRequestUri();

        // Repeats the request-phase checks, so same-origin responses and responses for
        // non-whitelisted origins get no CORS headers. Preflight replies built above already carry
        // the allow-origin header and stop at the earlier check.
        if (isCorsRequest(origin, requestUri) && isWhitelisted(origin)) {
            MultivaluedMap<String, Object> headers = responseContext.getHeaders();
            headers.add("Access-Control-Allow-Origin", origin);
            STATIC_CORS_HEADERS.forEach(headers::add);
        }
    }

    private boolean isCorsRequest(final String origin, final URI host) {
        return hasOrigin(origin)
                && (!RequestUtil.isValidOrigin(origin) || !originEqualsHost(origin, host));
    }

    private boolean originEqualsHost(final String origin, final URI host) {
        try {
            URI originUri = URI.create(origin);
            return CorsUtils.isSameOrigin(originUri, host, securitySettings.get().corsSettings()
                    .isStrictCorsValidation());
        } catch (IllegalArgumentException e) {
            // An origin that URI.create cannot parse is treated as differing from the host.
            return false;
        }
    }

    private static boolean hasOrigin(final String origin) {
        return !Strings.isNullOrEmpty(origin);
    }

    private boolean isWhitelisted(final String origin) {
        // matches() requires a pattern to cover the whole origin string, not just part of it; an
        // empty pattern list denies every cross-origin request.
        return securitySettings.get().corsSettings().getAllowedOrigins().stream()
                .anyMatch(hostPattern -> hostPattern.matcher(origin).matches());
    }

    private static Map<String, Object> getStaticCorsHeaders() {
        return Map.of(
                "Access-Control-Allow-Methods", ALLOWED_METHODS,
                "Access-Control-Allow-Headers", ALLOWED_HEADERS,
                "Access-Control-Allow-Credentials", true
        );
    }
}
