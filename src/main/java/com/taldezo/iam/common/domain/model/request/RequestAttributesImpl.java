/*
 * Carries the client IP, HTTP headers and optional geolocation of a request, built through the
 * Lombok builder, and answers header lookups by scanning the header list in order.
 */
package com.taldezo.iam.common.domain.model.request;

import com.taldezo.iam.common.api.domain.model.geolocation.Geolocation;
import com.taldezo.iam.common.api.domain.model.request.IpAddress;
import com.taldezo.iam.common.api.domain.model.request.RequestAttributes;
import com.taldezo.iam.core.domain.model.header.HttpHeader;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Singular;
import lombok.ToString;

@Builder
@AllArgsConstructor
@ToString
@EqualsAndHashCode
public class RequestAttributesImpl implements RequestAttributes {

    private final IpAddress clientIp;

    @Singular
    private final List<HttpHeader> httpHeaders;

    private final Optional<Geolocation> geolocation;

    @Override
    public IpAddress getClientIp() {
        return clientIp;
    }

    @Override
    public Optional<String> getHeader(String name) {
        // Names compare case-insensitively and the first match wins, so with X-A: 1 then x-a: 2,
        // getHeader("X-A") returns 1; no match gives empty.
        for (HttpHeader header : httpHeaders) {
            if (header.getName().equalsIgnoreCase(name)) {
                return Optional.of(header.getValue());
            }
        }
        return Optional.empty();
    }

    public List<String> getHeaderNames() {
        List<String> headers = new ArrayList<>(httpHeaders.size());
        for (HttpHeader header : httpHeaders) {
            // The English locale keeps lower-casing independent of the default locale; duplicate
            // names stay, in header order.
            headers.add(header.getName().toLowerCase(Locale.ENGLISH));
        }
        return ImmutableList.copyOf(headers);
    }

    @Override
    public Optional<Geolocation> getGeolocation() {
        // A builder that never set geolocation leaves the field null, which becomes empty here.
        return geolocation == null ? Optional.empty() : geolocation;
    }
}
