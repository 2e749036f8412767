package com.taldezo.iam.core.domain.model.http;

import java.util.Optional;

/**
 * HTTP method.
 */
public enum HttpRequestMethod {
    GET, HEAD, POST, PUT, DELETE, CONNECT, OPTIONS, TRACE, PATCH;

    /**
     * Converts the given String to its corresponding request method.
     * @param method name of the HTTP request method, case-insensitive
     * @return the matching HttpRequestMethod if there is one, {@code Optional.empty} otherwise
     */
    public static Optional<HttpRequestMethod> httpRequestMethodFromString(final String method) {
        // Linear scan. A null or unknown name yields empty instead of the exception valueOf would
        // throw.
        for (final HttpRequestMethod value: values()) {
            if (value.name().equalsIgnoreCase(method)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }
}
