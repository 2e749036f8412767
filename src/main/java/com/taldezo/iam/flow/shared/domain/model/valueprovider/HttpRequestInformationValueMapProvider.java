/*
 * Builds a read-only map of values describing the current HTTP request, using string keys. Request
 * and session IDs are always included. The request URL and correlation ID are added only when
 * present. Client IP keys, and any geolocation keys, are added only when a client IP is known.
 * Each injected Provider is resolved with get() inside provideValueMap, so every call reads the
 * request state current at that moment rather than state captured at construction.
 */
package com.taldezo.iam.flow.shared.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.geolocation.Geolocation;
import com.taldezo.iam.common.api.domain.model.request.RequestAttributes;
import com.taldezo.iam.common.domain.model.request.ClientIp;
import com.taldezo.iam.common.domain.model.request.CorrelationId;
import com.taldezo.iam.common.domain.model.request.RequestId;
import com.taldezo.iam.common.domain.model.session.SessionId;
import com.taldezo.iam.common.domain.service.request.HttpRequestInformationService;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.HttpRequestInformationValueMapProviderConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@LogicForConfig(HttpRequestInformationValueMapProviderConfig.class)
public class HttpRequestInformationValueMapProvider implements ValueMapProvider {

    /**
     * Provider indirection lets one instance serve many requests; nothing is cached between calls
     * to provideValueMap.
     */
    private final Provider<HttpRequestInformationService> requestInformation;
    private final Provider<RequestAttributes> requestAttributes;
    private final Provider<RequestId> requestId;
    private final Provider<SessionId> sessionId;
    private final Provider<CorrelationId> correlationId;

    @Inject
    public HttpRequestInformationValueMapProvider(Provider<HttpRequestInformationService> requestInformation,
            Provider<RequestAttributes> requestAttributes, Provider<RequestId> requestId, Provider<SessionId> sessionId,
            Provider<CorrelationId> correlationId) {
        this.requestInformation = requestInformation;
        this.requestAttributes = requestAttributes;
        this.requestId = requestId;
        this.sessionId = sessionId;
        this.correlationId = correlationId;
    }

    @Override
    public Map<String, Object> provideValueMap() {
        // A mutable HashMap is filled step by step and wrapped as unmodifiable only at the end.
        var map = new HashMap<String, Object>();

        // These two keys are written unconditionally, so every returned map contains request-id
        // and session-id.
        map.put("request-id", requestId.get().id());
        map.put("session-id", sessionId.get().id());

        // The URL is stored as the ASCII string form of its URI, and only when the service reports
        // one.
        requestInformation.get().getRequestUrl()
                .ifPresent(value -> {
                    var uri = value.getUri();
                    map.put("request-url", uri.toASCIIString());
                });

        // Without a correlation ID the key is left out entirely rather than mapped to an empty
        // value.
        if (correlationId.get().isPresent()) {
            map.put("correlation-id", correlationId.get().id());
        }

        // The IP goes in under two keys, a generic one and a version-specific one; an IPv4 address
        // appears under both client-ip and client-ip-v4, and no client-ip-v6 key is written.
        if (requestInformation.get().getClientIp().isPresent()) {
            final ClientIp clientIp = requestInformation.get().getClientIp().get();
            map.put("client-ip", clientIp.value());
            map.put(clientIp.isIPv4() ? "client-ip-v4" : "client-ip-v6", clientIp.value());

            // Geolocation is only looked at inside the client-IP branch, so a request without a
            // known IP gets no client-location keys even if geolocation data exists.
            if (requestAttributes.get().getGeolocation().isPresent()) {
                final Geolocation geolocation = requestAttributes.get().getGeolocation().get();

                // Latitude and longitude come from the same coordinates object and are stored as
                // strings; a latitude of 47.5 becomes "47.5".
                geolocation.getCoordinates()
                        .ifPresent(value -> map.put("client-latitude",
                                Double.toString(value.getLatitude())));

                geolocation.getCoordinates()
                        .ifPresent(value -> map.put("client-longitude",
                                Double.toString(value.getLongitude())));

                geolocation.getContinentCode()
                        .ifPresent(value -> map.put("client-continent", value));

                geolocation.getCountryCode()
                        .ifPresent(value -> map.put("client-country", value));

                geolocation.getSubdivisionCode()
                        .ifPresent(value -> map.put("client-subdivision", value));

                geolocation.getCity()
                        .ifPresent(value -> map.put("client-city", value));

                geolocation.getZip()
                        .ifPresent(value -> map.put("client-zip", value));

                // The time zone is stored by its ID string, not as an object.
                geolocation.getTimeZone()
                        .ifPresent(value -> map.put("client-timezone", value.getID()));
            }
        }

        // Callers get a view that rejects modification.
        return Collections.unmodifiableMap(map);
    }

}
