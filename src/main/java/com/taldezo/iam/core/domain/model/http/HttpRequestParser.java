package com.taldezo.iam.core.domain.model.http;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

/**
 * Extracts the requested or required information from an HttpServletRequest and returns it as an HttpRequest Value
 * Object.
 */
@FunctionalInterface
public interface HttpRequestParser {
    /**
     * An empty result means no HttpRequest was produced from the servlet request.
     */
    Optional<HttpRequest> parse(final HttpServletRequest httpRequest);
}
