/*
 * Fetches an OpenID Connect provider's discovery document with a GET to a fixed URL and parses it
 * into provider metadata. executeRequestAndGetResponse sends the request and accepts only status
 * 200. executeRequest then parses the body, fills in defaults, and wraps I/O and parse errors in
 * OpenIDConnectProviderMetadataRequestException.
 */
package com.taldezo.iam.oauth2.infrastructure.discovery;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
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

import lombok.RequiredArgsConstructor;

import java.io.IOException;
import java.net.URI;

@RequiredArgsConstructor
public final class OpenIDConnectProviderMetadataRequestClient {

    private static final ELogger LOG = ELoggerFactory.getLogger(OpenIDConnectProviderMetadataRequestClient.class);

    private final HttpClient httpClient;

    private final URI discoveryURL;

    /**
     * @return the OIDC Provider Metadata
     * @throws OpenIDConnectProviderMetadataRequestException in case of any issue when requesting the discovery URL
     */
    public OIDCProviderMetadata executeRequest() throws OpenIDConnectProviderMetadataRequestException {
        try {
            // The body of a 200 response is parsed as the discovery JSON; malformed content or
            // missing required fields surface as ParseException.
            String discoveryContent = executeRequestAndGetResponse().body();
            OIDCProviderMetadata metadata = OIDCProviderMetadata.parse(discoveryContent);
            // Fills in the library's standard default values for optional fields the provider left
            // out.
            metadata.applyDefaults();
            return metadata;
        } catch (IOException | ParseException e) {
            throw new OpenIDConnectProviderMetadataRequestException(e);
        }
    }

    private HttpResponse executeRequestAndGetResponse() throws IOException {
        HttpRequest discoveryRequest = HttpRequest.builder()
                .uri(HttpRequestUri.httpRequestUri(discoveryURL))
                .method(HttpRequestMethod.GET)
                .build();
        HttpResponse discoveryResponse;
        try {
            discoveryResponse = httpClient.execute(discoveryRequest);
        } catch (FailureException e) {
            // log failed (e.g. unreachable) discovery URL
            LOG.warn(OAuth2LogTypes.OAUTH2_MESSAGE, String.format("Cannot connect to %s: %s", discoveryURL, e.getMessage()));
            // FailureException is unchecked and is not an IOException, so it passes through
            // executeRequest unwrapped rather than as the declared request exception.
            throw e;
        }

        int statusCode = discoveryResponse.status();
        // Any other status, including other 2xx codes and redirects, is rejected: a 301 becomes an
        // IOException "Unexpected status code: 301", which executeRequest then wraps.
        if (200 != statusCode) {
            // log fail response
            LOG.warn(OAuth2LogTypes.OAUTH2_MESSAGE, String.format("Unexpected status code: %s", statusCode));
            throw new IOException("Unexpected status code: " + statusCode);
        }

        return discoveryResponse;
    }
}
