package com.taldezo.iam.core.domain.model.http.signature;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NonNull;

/**
 * Defines an enumeration of HTTP Signature headers.
 */
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class HttpSignatureHeaders {

    private final List<HttpSignatureHeader> headers;

    /**
     * Creates an instance from the 'headers' parameter from the HTTP "signature" header. Returns an empty Optional if
     * any of the given header names is invalid.
     */
    public static Optional<HttpSignatureHeaders> parseHttpSignatureHeaders(@NonNull List<String> headersFromRequest) {
        List<HttpSignatureHeader> headers = new ArrayList<>();
        // Order and duplicates are kept as given, since the signing string follows this order.
        for (String headerName : headersFromRequest) {
            if (HttpSignatureHeader.isValid(headerName)) {
                HttpSignatureHeader httpSignatureHeader = HttpSignatureHeader.httpSignatureHeader(headerName);
                headers.add(httpSignatureHeader);
            } else {
                // A single invalid name rejects the whole list.
                return Optional.empty();
            }
        }
        return Optional.of(httpSignatureHeaders(headers));
    }

    /**
     * If the caller does not provide any headers ("headers=" attribute in 'signature' header is not used) then this
     * defaults to a 'date' header as per HTTP signature RFC.
     */
    public static HttpSignatureHeaders httpSignatureHeaders(@NonNull List<HttpSignatureHeader> headers) {
        // The copy keeps later changes to the caller's list out of this instance.
        List<HttpSignatureHeader> copy = new ArrayList<>(headers);

        // An empty list becomes exactly ["date"]; a non-empty list is used as given.
        if (headers.isEmpty()) {
            copy.add(HttpSignatureHeader.httpSignatureHeader("date"));
        }

        return new HttpSignatureHeaders(copy);
    }

    public List<HttpSignatureHeader> allHeaders() {
        // The order here is the order of lines in the signing string.
        return this.headers;
    }

    /**
     * Checks if the given header is included in the set of headers that are to be verified.
     */
    public boolean contains(HttpSignatureHeader otherHeader) {
        // Comparison is on the lowercased name, so the match ignores the request's casing.
        return headers.stream().anyMatch(otherHeader::equals);
    }

}
