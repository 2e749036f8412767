package com.taldezo.iam.core.domain.model.http;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.google.common.collect.Lists;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

/**
 * Represents the headers of a HTTP request.
 *
 * The header names are unique, ignoring case.
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class HttpRequestHeaders {
    /**
     * Names are unique ignoring case. The constructor is private and only reached through
     * httpRequestHeaders, which enforces this.
     */
    @NonNull private final List<HttpRequestHeader> headers;

    /**
     * Creates a list of {@link HttpRequestHeader} from the headers of the given HTTP servlet request,
     * ignoring any request parameters.
     *
     * @param request the HTTP servlet request
     * @return list of {@link HttpRequestHeaders}
     */
    public static HttpRequestHeaders fromServletRequest(final HttpServletRequest request) {
        final List<HttpRequestHeader> headers = new ArrayList<>();
        final Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            final String headerName = headerNames.nextElement();
            // Every value sent under one name is gathered into a single entry, instead of one
            // entry per occurrence.
            final Iterator<String> values = request.getHeaders(headerName).asIterator();
            final List<String> headerValues = Lists.newArrayList(values);
            headers.add(HttpRequestHeader.httpRequestHeader(headerName, headerValues));
        }

        return httpRequestHeaders(headers);
    }

    public static HttpRequestHeaders httpRequestHeaders(@NonNull final List<HttpRequestHeader> headers) {
        ensureHeaderUniqueness(headers);
        return new HttpRequestHeaders(headers);
    }

    private static void ensureHeaderUniqueness(final List<HttpRequestHeader> headers) {
        // Locale.ENGLISH keeps lowercasing independent of the default locale. For example,
        // "Accept" and "accept" give 1 distinct name for 2 headers, so this throws. A null name
        // throws a NullPointerException.
        final long nrDistinctHeaders = headers.stream().map(h -> h.getName().toLowerCase(Locale.ENGLISH)).distinct().count();
        if (nrDistinctHeaders != headers.size()) {
            throw new IllegalArgumentException("The header names must be unique (ignoring case)!");
        }
    }

    /**
     * Retrieves an {@link Optional<HttpRequestHeader>} based on the given case-insensitive name.
     * @param headerName header name
     * @return header corresponding to the headerName, if any.
     */
    public Optional<HttpRequestHeader> getHeader(final String headerName) {
        // headerName must not be null, because equalsIgnoreCase is called on it.
        return headers.stream().filter(header -> headerName.equalsIgnoreCase(header.getName())).findFirst();
    }

    /**
     * Returns a copy of these headers, either updating the header already present with the given name or adding the new one.
     * @param httpRequestHeader the header to add or update
     * @return a copy of these headers, including the new or updated header
     */
    public HttpRequestHeaders withSetHeader(final HttpRequestHeader httpRequestHeader) {
        // The old entry is filtered out before the new one is appended, so the result passes the
        // uniqueness check. The replaced header moves to the end, and this instance is left
        // unchanged.
        return httpRequestHeaders(
                Stream.concat(
                        headers.stream().
                                filter(header -> !httpRequestHeader.getName().equalsIgnoreCase(header.getName())),
                        Stream.of(httpRequestHeader)).toList());
    }

    /**
     * Only the names are joined with commas and quoted for logging. Values are never included.
     */
    public static String quotedSafeHeaderNames(final HttpRequestHeaders headers) {
        return LogUtil.logSafeQuote(headers.headers.stream().map(HttpRequestHeader::getName).collect(Collectors.joining(",")));
    }
}
