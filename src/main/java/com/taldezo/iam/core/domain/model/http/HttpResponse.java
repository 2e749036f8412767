package com.taldezo.iam.core.domain.model.http;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Represents a HTTP response.
 */
@Getter
@Accessors(fluent = true)
@Builder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class HttpResponse {
    /**
     * Fields not set on the builder stay at their defaults: null for objects, 0 for status.
     */
    private final int status;

    private final String body;

    private final HttpResponseHeaders headers;

    private final List<Cookie> cookies;

    /**
     *
     * @return true if the HTTP status is 2xx (OK), false otherwise
     */
    public boolean hasSuccessStatus() {
        // Only 200 through 299 inclusive count as success. A 302 redirect or an unset status of 0
        // does not.
        return status >= 200  && status < 300;
    }

}
