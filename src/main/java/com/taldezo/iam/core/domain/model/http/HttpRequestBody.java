/*
 * Holds a request body as raw bytes, either read whole from a servlet request's input stream or
 * wrapped from a given array, and reports whether any bytes are present.
 */
package com.taldezo.iam.core.domain.model.http;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.io.IOUtils;

/**
 * Represents a HTTP body.
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class HttpRequestBody {
    private final byte @NonNull [] content;

    public static HttpRequestBody fromServletRequest(final HttpServletRequest request) {
        try {
            // The body bytes are read as sent, without decoding them to characters and back.
            return new HttpRequestBody(IOUtils.toByteArray(request.getInputStream()));
        } catch (final IOException e) {
            // A failed read becomes an unchecked exception that keeps the original cause.
            throw new IllegalStateException(e);
        }
    }

    public static HttpRequestBody httpRequestBody(final byte @NonNull [] body) {
        return new HttpRequestBody(body);
    }


    public boolean hasContent() {
        // A zero-length array, which HttpRequest uses for a missing body, counts as no content.
        return content.length > 0;
    }
}
