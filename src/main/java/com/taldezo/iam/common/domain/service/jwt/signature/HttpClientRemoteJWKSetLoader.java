/*
 * Fetches JSON Web Key Sets over HTTP and keeps them in a cache keyed by the set's URI. Lookups go
 * through the cache, which calls loadJwkSet when it needs fresh data. A failed refresh is reported
 * only through a warning log. Callers can also force a reload for one URI.
 */
package com.taldezo.iam.common.domain.service.jwt.signature;

import static com.taldezo.iam.core.domain.model.http.HttpRequestMethod.GET;
import static com.taldezo.iam.core.domain.model.http.HttpRequestUri.httpRequestUri;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.model.jwk.JsonWebKeySet;
import com.taldezo.iam.common.domain.service.cache.FailureTolerantExpiringCache;
import com.taldezo.iam.common.domain.service.cache.FailureTolerantExpiringCache.ValueWithRefreshInfo;
import com.taldezo.iam.core.domain.model.http.HttpRequest;
import com.taldezo.iam.core.domain.model.http.HttpResponse;
import com.taldezo.iam.core.domain.model.http.client.HttpClient;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.net.URI;
import java.time.Duration;

import org.apache.commons.lang3.StringUtils;

/**
 * This is an implementation for loading remote JWKS based on an HttpClient, caching the loaded sets.
 */
public final class HttpClientRemoteJWKSetLoader implements RemoteJWKSetLoader {
    private static final ELogger LOG = ELoggerFactory.getLogger(HttpClientRemoteJWKSetLoader.class);

    private final FailureTolerantExpiringCache<URI, JsonWebKeySet> jwkSetCache;

    public HttpClientRemoteJWKSetLoader(HttpClient httpClient, Duration cacheRefreshInterval) {
        // The cache receives the refresh interval, a loader that fetches one URI with the given
        // client, and a failure callback that only logs.
        this.jwkSetCache = new FailureTolerantExpiringCache<>(cacheRefreshInterval,
            (jwksUri) -> loadJwkSet(httpClient, jwksUri),
            (uri, failure) ->
                LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE,
                    "Could not refresh JWK set; keeping the previous data in the cache: " + failure.getMessage()));
    }

    @Override
    public RemoteJsonWebKeySet getJsonWebKeySet(URI jwksUri) {
        // The refresh flag is passed on with the key set, so callers can tell whether this lookup
        // fetched new data.
        ValueWithRefreshInfo<JsonWebKeySet> access = jwkSetCache.getWithRefreshInfo(jwksUri);
        return new RemoteJsonWebKeySet(access.value(), access.hasBeenRefreshed());
    }

    @Override
    public JsonWebKeySet reloadJsonWebKeySet(URI jwksUri) {
        LOG.info("Reloading JWKS from " + LogUtil.logSafeQuote(jwksUri.toASCIIString()));
        // Goes through the cache rather than calling loadJwkSet directly, so the reloaded set
        // replaces the cached entry.
        return jwkSetCache.refresh(jwksUri);
    }

    /**
     * Sends a plain GET to the key set URI and parses the response body as a key set.
     */
    private static JsonWebKeySet loadJwkSet(HttpClient httpClient, URI location) {
        LOG.debug("Loading JWKS from URI " + LogUtil.logSafeQuote(location.toASCIIString()));

        HttpResponse response = httpClient.execute(HttpRequest.builder()
            .uri(httpRequestUri(location))
            .method(GET)
            .build());

        // If the body does not parse, the error message quotes at most 30 characters of the body,
        // abbreviated, to keep the log short.
        return JsonWebKeySet.fromJson(response.body())
            .orElseThrow(() -> new FailureException("Failed to parse JWKS from response body: "
                + LogUtil.logSafeQuote(StringUtils.abbreviate(response.body(), 30))));
    }
}
