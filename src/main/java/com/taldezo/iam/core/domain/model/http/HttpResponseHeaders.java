package com.taldezo.iam.core.domain.model.http;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

/**
 * Represents the headers of a HTTP response.
 *
 * The header names are unique, ignoring case.
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class HttpResponseHeaders {
    /**
     * The list is stored as passed, not copied. Names are unique ignoring case, except that
     * emptyReponseHeaders skips the check, which an empty list passes anyway.
     */
    @NonNull private final List<HttpResponseHeader> headers;

    /**
     * Creates an empty {@link HttpResponseHeaders}.
     *
     * @return response headers with no header fields
     */
    public static HttpResponseHeaders emptyReponseHeaders() {
        // Skips ensureHeaderUniqueness, which an empty list always passes.
        return new HttpResponseHeaders(List.of());
    }

    public static HttpResponseHeaders httpResponseHeaders(@NonNull final List<HttpResponseHeader> headers) {
        ensureHeaderUniqueness(headers);
        return new HttpResponseHeaders(headers);
    }

    private static void ensureHeaderUniqueness(final List<HttpResponseHeader> headers) {
        // Locale.ENGLISH keeps lowercasing independent of the default locale. For example,
        // "Location" and "location" give 1 distinct name for 2 headers, so this throws.
        final long nrDistinctHeaders = headers.stream().map(h -> h.getName().toLowerCase(Locale.ENGLISH)).distinct().count();
        if (nrDistinctHeaders != headers.size()) {
            throw new IllegalArgumentException("The header names must be unique (ignoring case)!");
        }
    }

    /**
     * Retrieves an {@link Optional<HttpResponseHeader>} based on the given case-insensitive name.
     * @param headerName header name
     * @return header corresponding to the headerName, if any.
     */
    public Optional<HttpResponseHeader> getHeader(final String headerName) {
        // headerName must not be null. Because names are unique, findFirst returns the only match,
        // if there is one.
        return headers.stream().filter(
                header -> headerName.equalsIgnoreCase(header.getName())).
                findFirst();
    }

}
