/*
 * Reads the method and request target from a configured header, then builds an HttpRequest with
 * the servlet's headers and body. A header that cannot be parsed yields empty rather than an
 * error.
 */
package com.taldezo.iam.core.domain.model.http;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

/**
 * Parses the request as the client sent it: method and request target are taken from a header that
 * holds the original request line (such as "GET /path?query HTTP/1.1", set by the gateway in front of
 * this application); headers and body from the servlet request.
 */
public final class RequestLineHeaderHttpRequestParser implements HttpRequestParser {

    private final String requestLineHeader;

    public RequestLineHeaderHttpRequestParser(final String requestLineHeader) {
        this.requestLineHeader = requestLineHeader;
    }

    /**
     * Empty if the header is missing, or does not hold a method and a request target.
     */
    @Override
    public Optional<HttpRequest> parse(final HttpServletRequest httpRequest) {
        final String requestLine = httpRequest.getHeader(requestLineHeader);
        if (requestLine == null) {
            return Optional.empty();
        }
        // "GET /a?b HTTP/1.1" splits into three parts. Only the first two are used, so the
        // protocol version may be missing. A blank header trims to "" and gives a single part.
        final String[] parts = requestLine.trim().split("\\s+");
        if (parts.length < 2) {
            return Optional.empty();
        }
        // A method name that HttpRequestMethod does not know makes the whole request unparsable.
        final Optional<HttpRequestMethod> method = HttpRequestMethod.httpRequestMethodFromString(parts[0]);
        if (method.isEmpty()) {
            return Optional.empty();
        }
        final URI uri;
        try {
            // The target may be a path with a query or an absolute URI; only a malformed one gives
            // empty.
            uri = new URI(parts[1]);
        } catch (final URISyntaxException e) {
            return Optional.empty();
        }
        // Headers and body come from the servlet request itself, not from the header line.
        return Optional.of(HttpRequest.builder()
                .uri(HttpRequestUri.httpRequestUri(uri))
                .method(method.get())
                .headers(HttpRequestHeaders.fromServletRequest(httpRequest))
                .body(HttpRequestBody.fromServletRequest(httpRequest))
                .build());
    }
}
