package com.taldezo.iam.core.domain.model.http;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;

/**
 * Represents a request received via HTTP, but from the point of view of the application.
 */
@Getter
@Accessors(fluent = true)
public final class HttpRequest {
    @NonNull private final HttpRequestUri uri;

    @NonNull private final HttpRequestMethod method;

    @NonNull private final HttpRequestHeaders headers;

    @NonNull private final HttpRequestBody body;

    /**
     * Creates a new HttpRequest object.
     *
     * A null body will be replaced with <code>HttpRequestBody.httpRequestBody(new byte[0])</code>, null headers with
     * empty headers.
     *
     * @param uri URI of the request, e.g. <code>http://host.example:1234/foo/bar/query?key=value</code>.
     * @param method HTTP method.
     * @param headers HTTP headers.
     * @param body request body.
     */
    @Builder
    public HttpRequest(@Nonnull final HttpRequestUri uri, @Nonnull final HttpRequestMethod method,
        @Nullable final HttpRequestHeaders headers, @Nullable final HttpRequestBody body) {
        // uri and method are stored as passed, while body and headers are defaulted below.
        super();
        this.uri = uri;
        this.method = method;
        // A null body becomes an empty array, so hasBody() returns false and getBodyAsString()
        // returns "" instead of failing.
        this.body = Optional.ofNullable(body).orElse(HttpRequestBody.httpRequestBody(new byte[0]));
        // Null headers become an empty list, so header lookups return empty results instead of
        // throwing.
        this.headers = Optional.ofNullable(headers).orElse(HttpRequestHeaders.httpRequestHeaders(List.of()));
    }

    /**
     * True only for a body of at least one byte, so the defaulted empty body counts as no body.
     */
    public boolean hasBody() {
        return body.hasContent();
    }

    /**
     * Returns a {@link String} representation of the request body. The binary data is read using
     * UTF-8 encoding and returned as a {@link String} object.
     *
     * @return the request body as a {@link String}
     */
    public String getBodyAsString() {
        // Always decodes as UTF-8, whatever charset the request declared. An empty body gives "".
        return new String(body.getContent(), StandardCharsets.UTF_8);
    }

    /**
     * Returns a list of values for the specified case-insensitive header name, or an empty if no header of the
     * specified name is present in the request.
     *
     * @param headerName case-insensitive header name
     * @return list of header values, which can be empty if the header is not present
     */
    public List<String> getHeaderValues(final String headerName) {
        // Lookup ignores case. Names are unique ignoring case, so at most one header can match.
        final Optional<HttpRequestHeader> header = headers.getHeader(headerName);
        if (header.isEmpty()) {
            return List.of();
        } else {
            return header.get().getValues();
        }
    }

    /**
     * Check whether the request has a header specified by name
     *
     * @param headerName header name
     * @return true if the request has the requested header
     */
    public boolean hasHeader(final String headerName) {
        return headers.getHeader(headerName).isPresent();
    }
}
