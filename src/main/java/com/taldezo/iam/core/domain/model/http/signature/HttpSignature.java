/*
 * Holds one parsed HTTP signature: the key id, the raw signature bytes, the ordered list of signed
 * headers and an optional algorithm parameter. Instances are created through HttpSignatureBuilder,
 * which builder(keyId, signature) or toBuilder() seed with current values. signingString walks the
 * signed headers in their stored order and writes one "name: value" line for each against a
 * request. The request-target pseudo-header is built from the lowercased method and the URI, and a
 * header missing from the request yields no string at all.
 */
package com.taldezo.iam.core.domain.model.http.signature;

import com.taldezo.iam.core.domain.model.http.HttpRequest;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents an HTTP signature according to IETF draft-cavage-http-signatures (see
 * https://tools.ietf.org/html/draft-cavage-http-signatures).
 *
 * This class is immutable.
 */
public final class HttpSignature {

    @NonNull
    private final String keyId;

    @NonNull
    private final byte[] signature;

    @NonNull
    private final HttpSignatureHeaders headers;

    /**
     * The optional 'algorithm' parameter of the signature, if present.
     */
    @Nullable
    private final HttpSignatureAlgorithm httpSignatureAlgorithm;

    /**
     * Passing an empty list to httpSignatureHeaders yields the single default "date" header, so a
     * builder seeded here covers "date" unless headers() is called later.
     */
    private HttpSignature(String keyId, byte[] signature) {
        this(keyId, signature, HttpSignatureHeaders.httpSignatureHeaders(List.of()), null);
    }

    private HttpSignature(@NonNull String keyId, @NonNull byte[] signature, @NonNull HttpSignatureHeaders headers,
            @Nullable HttpSignatureAlgorithm httpSignatureAlgorithm) {
        // These checks are what make build() fail with NullPointerException when a builder's
        // keyId, headers or signature was never set, checked in that order.
        if (keyId == null) {
            throw new NullPointerException("keyId is marked non-null but is null");
        }
        if (headers == null) {
            throw new NullPointerException("headers is marked non-null but is null");
        }
        if (signature == null) {
            throw new NullPointerException("signature is marked non-null but is null");
        }
        this.keyId = keyId;
        this.signature = signature;
        this.headers = headers;
        this.httpSignatureAlgorithm = httpSignatureAlgorithm;
    }

    /**
     * @return a {@link HttpSignatureBuilder} with populated values (exactly like toBuilder() would do).
     */
    public static HttpSignatureBuilder builder(@NonNull String keyId, @NonNull byte[] signature) {
        // The throwaway instance is built only so that its values, including the default "date"
        // header and a null algorithm, seed the builder; a null keyId or signature fails here.
        return new HttpSignature(keyId, signature).toBuilder();
    }

    public HttpSignatureBuilder toBuilder() {
        // The signature array reference is passed to the builder as is, so the builder and this
        // instance point at the same array.
        return new HttpSignatureBuilder().keyId(keyId).signature(signature).headers(headers)
                .httpSignatureAlgorithm(httpSignatureAlgorithm);
    }

    @NonNull
    public String keyId() {
        return keyId;
    }

    @NonNull
    public byte[] signature() {
        // The stored array itself is returned, so changes a caller makes to it are seen through
        // this instance.
        return signature;
    }

    @NonNull
    public HttpSignatureHeaders headers() {
        return headers;
    }

    /**
     * Creates the 'signing string' from the request and headers that have to be signed (as defined in RFC).
     *
     * @return the signing string or an empty Optional if any header defined in this signature is missing from the
     *         request.
     */
    public Optional<String> signingString(HttpRequest request) {
        StringBuilder signingString = new StringBuilder();
        // The order of the signed headers fixes the line order; e.g. headers [(request-target),
        // date] on a GET to /a give "(request-target): get /a" then a newline then "date: "
        // followed by the date value.
        Iterator<HttpSignatureHeader> signatureHeaderIterator = this.headers().allHeaders().iterator();
        while (signatureHeaderIterator.hasNext()) {
            HttpSignatureHeader header = signatureHeaderIterator.next();
            if (HttpSignatureHeader.REQUEST_TARGET_HEADER.equals(header)) {
                appendRequestTarget(request, signingString);
            } else {
                String headerName = header.getName();
                // One absent header makes the whole result empty instead of leaving a gap in the
                // string.
                if (!request.hasHeader(headerName)) {
                    return Optional.empty();
                }
                appendHeader(request, signingString, headerName);
            }

            // The newline goes only between entries, so the string never ends with a newline and
            // is empty only if there are no headers.
            if (signatureHeaderIterator.hasNext()) {
                signingString.append('\n');
            }
        }
        return Optional.of(signingString.toString());
    }

    /**
     * Appends the request-target pseudo-header as specified in the RFC.
     */
    private static void appendRequestTarget(HttpRequest request, StringBuilder signingString) {
        signingString.append(HttpSignatureHeader.REQUEST_TARGET_HEADER.getName());
        signingString.append(':').append(' ');
        // The method name is lowercased, so POST is written as "post".
        signingString.append(lowercase(request.method().name()));
        signingString.append(' ');
        signingString.append(request.uri().getStringValue());
    }

    /**
     * Appends the given header as specified in the RFC.
     */
    private static void appendHeader(HttpRequest request, StringBuilder signingString, String headerName) {
        signingString.append(lowercase(headerName));
        signingString.append(':').append(' ');

        // Each value of a repeated header is trimmed, with null becoming empty, then joined with
        // comma and space; values " a" and "b " give "a, b".
        String headerValue = request.getHeaderValues(headerName)
                .stream()
                .map(StringUtils::trimToEmpty)
                .collect(Collectors.joining(", "));
        signingString.append(headerValue);
    }

    public boolean hasSignatureAlgorithmParameter() {
        return this.httpSignatureAlgorithm().isPresent();
    }

    public Optional<HttpSignatureAlgorithm> httpSignatureAlgorithm() {
        return Optional.ofNullable(this.httpSignatureAlgorithm);
    }

    private static String lowercase(String str) {
        // A fixed English locale keeps lowercasing the same under any default locale, such as one
        // where "I" would not lower to "i".
        return str.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Fields start null and build() passes them on without defaults, so keyId, signature and
     * headers must be set, which builder(...) and toBuilder() already do.
     */
    public static class HttpSignatureBuilder {

        private String keyId;

        private byte[] signature;

        private HttpSignatureHeaders headers;

        private HttpSignatureAlgorithm httpSignatureAlgorithm;

        HttpSignatureBuilder() {}

        public HttpSignatureBuilder keyId(@NonNull String keyId) {
            this.keyId = keyId;
            return this;
        }

        public HttpSignatureBuilder signature(@NonNull byte[] signature) {
            this.signature = signature;
            return this;
        }

        public HttpSignatureBuilder headers(@NonNull HttpSignatureHeaders headers) {
            this.headers = headers;
            return this;
        }

        public HttpSignatureBuilder httpSignatureAlgorithm(@Nullable HttpSignatureAlgorithm httpSignatureAlgorithm) {
            this.httpSignatureAlgorithm = httpSignatureAlgorithm;
            return this;
        }

        public HttpSignature build() {
            return new HttpSignature(keyId, signature, headers, httpSignatureAlgorithm);
        }

        @Override
        public String toString() {
            // The signature bytes are printed as a bracketed list of signed decimal numbers by
            // Arrays.toString.
            return "HttpSignature.HttpSignatureBuilder(keyId=" + keyId + ", signature=" + Arrays.toString(signature)
                    + ", headers=" + headers + ", httpSignatureAlgorithm=" + httpSignatureAlgorithm + ")";
        }
    }

}
