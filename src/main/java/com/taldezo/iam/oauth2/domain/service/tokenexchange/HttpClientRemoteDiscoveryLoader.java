/*
 * Resolves a provider's JWKS URI from its OpenID Connect discovery endpoint by fetching the
 * metadata document over the injected HttpClient and parsing it with Nimbus. Lookups go through a
 * FailureTolerantExpiringCache keyed by discovery URI. The cache is built with the refresh
 * interval, loadDiscoveryMetadata as its loader, and a callback that logs a warning when a refresh
 * fails. getJwksUriFromDiscoveryEndpoint reads from the cache and rejects metadata that has no
 * JWKS URI.
 */
package com.taldezo.iam.oauth2.domain.service.tokenexchange;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.service.cache.FailureTolerantExpiringCache;
import com.taldezo.iam.core.domain.model.http.HttpRequest;
import com.taldezo.iam.core.domain.model.http.HttpRequestMethod;
import com.taldezo.iam.core.domain.model.http.HttpRequestUri;
import com.taldezo.iam.core.domain.model.http.HttpResponse;
import com.taldezo.iam.core.domain.model.http.client.HttpClient;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2LogTypes;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import java.net.URI;
import java.time.Duration;

public final class HttpClientRemoteDiscoveryLoader implements RemoteDiscoveryLoader {

	private static final ELogger LOG = ELoggerFactory.getLogger(HttpClientRemoteDiscoveryLoader.class);

	/**
	 * Holds one entry per discovery URI; loadDiscoveryMetadata is the only place this class sends
	 * HTTP requests.
	 */
	private final FailureTolerantExpiringCache<URI, OIDCProviderMetadata> discoveryCache;

	public HttpClientRemoteDiscoveryLoader(HttpClient httpClient, Duration cacheRefreshInterval) {
		discoveryCache = new FailureTolerantExpiringCache<>(
			cacheRefreshInterval,
			discoveryUri -> loadDiscoveryMetadata(httpClient, discoveryUri),
			(discoveryUri, failure) -> LOG.warn(OAuth2LogTypes.OAUTH2_MESSAGE,
				"Could not refresh OpenID Connect discovery document; keeping the previous data in the cache: " + failure.getMessage())
		);
	}

	@Override
	public URI getJwksUriFromDiscoveryEndpoint(URI issuerDiscoveryUri) {
		OIDCProviderMetadata discoveryResponse = discoveryCache.get(issuerDiscoveryUri);
		URI jwksUri = discoveryResponse.getJWKSetURI();
		// Discovery metadata may omit jwks_uri; failing here means callers never receive a null
		// URI.
		if (jwksUri == null) {
			throw new FailureException("Discovery response did not contain a JWKS URI.");
		}
		return jwksUri;
	}

	private static OIDCProviderMetadata loadDiscoveryMetadata(HttpClient httpClient, URI discoveryEndpoint) {
		final HttpResponse response;
		// Transport errors are rethrown with the endpoint quoted through LogUtil.logSafeQuote, and
		// the original exception is kept as the cause.
		try {
			LOG.info("Loading OpenId Connect Discovery document from URI " + LogUtil.logSafeQuote(discoveryEndpoint.toASCIIString()));
			HttpRequest getDiscoveryDataRequest = HttpRequest.builder()
				.uri(HttpRequestUri.httpRequestUri(discoveryEndpoint))
				.method(HttpRequestMethod.GET)
				.build();
			response = httpClient.execute(getDiscoveryDataRequest);
		} catch (FailureException e) {
			throw new FailureException("Error fetching from URI " + LogUtil.logSafeQuote(discoveryEndpoint.toASCIIString()) + ": " + e.getMessage(), e);
		}
		// A response without a success status, such as 404, is rejected before parsing, so the
		// error reports the status instead of a parse failure.
		if (!response.hasSuccessStatus()) {
			throw new FailureException("Error fetching from URI " + LogUtil.logSafeQuote(discoveryEndpoint.toASCIIString()) + ": got status " + response.status());
		}
		// ParseException from Nimbus, raised for malformed JSON or missing required provider
		// fields, is turned into FailureException so callers handle a single exception type.
		try {
			return OIDCProviderMetadata.parse(response.body());
		} catch (ParseException e) {
			throw new FailureException("Failed to parse response from " + LogUtil.logSafeQuote(discoveryEndpoint.toASCIIString()) + ": " + e.getMessage());
		}
	}

}
