/*
 * Holds a fixed set of configured headers and merges them into outgoing requests. Because
 * RestRequest fields are final, merging builds a new request that copies every other field
 * unchanged. The strategy decides which side wins when a header name is in both.
 */
package com.taldezo.iam.common.infrastructure.restclient;

import com.taldezo.iam.common.application.configuration.restclient.RestClientConfig.StaticHeaderStrategy;
import com.taldezo.iam.common.application.configuration.restclient.StaticRestRequestHeaderConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;

/**
 * Provides a list of static headers that can be added to the outgoing Requests.
 */
@Builder
@AllArgsConstructor
public class StaticRestRequestHeaderService {

    private final StaticHeaderStrategy staticHeaderStrategy;
    private final Map<String, List<Object>> headers;

    public StaticRestRequestHeaderService(List<StaticRestRequestHeaderConfig> staticRestRequestHeaders,
                                          StaticHeaderStrategy staticHeaderStrategy) {
        // Each configured header becomes a single-value list. Collectors.toMap throws
        // IllegalStateException if two configs share a header name.
        this.headers = staticRestRequestHeaders.stream()
                .collect(Collectors.toMap(
                        StaticRestRequestHeaderConfig::getHeaderName,
                        i -> List.of(i.getHeaderValue())
                ));
        this.staticHeaderStrategy = staticHeaderStrategy;
    }

    public RestRequest addStaticRequestHeaders(RestRequest request) {
        // With nothing configured, the same request instance is returned as it is.
        if (headers.isEmpty()) {
            return request;
        }

        var combinedHeaders = new HashMap<>(request.getHeaders());

        // The request's X-A:[1] and a static X-A:[2] give X-A:[2] under OVERWRITE_EXISTING.
        // Otherwise they give X-A:[1], because putIfAbsent keeps the request's own value list.
        if (staticHeaderStrategy.equals(StaticHeaderStrategy.OVERWRITE_EXISTING)) {
            combinedHeaders.putAll(headers);
        } else {
            headers.forEach(combinedHeaders::putIfAbsent);
        }

        request = RestRequest.builder()
                .path(request.getPath())
                .method(request.getMethod())
                .queryValues(request.getQueryValues())
                .headers(combinedHeaders)
                .cookies(request.getCookies())
                .body(request.getBody())
                .build();

        return request;
    }
}
