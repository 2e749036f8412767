package com.taldezo.iam.core.domain.model.http.signature;

import com.taldezo.iam.base.misc.log.LogUtil;

import java.util.Collection;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

/**
 * Represents an HTTP request header that should be validated in the context of signature validation. Also represents the
 * special 'pseudo-header' that always has the name "(request-target)" defined in the RFC.
 */
@Getter
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class HttpSignatureHeader {

    /**
     * No semicolons and commas allowed. Furthermore, an empty header name is invalid so we require 1 or more characters.
     */
    public static final String HTTP_HEADER_NAME_REGEX = "[a-zA-Z0-9!#$%&'*+\\-.^_`|~]+";

    /**
     * matches() needs the whole name to fit the pattern, so one illegal character rejects it.
     */
    private final static Pattern VALIDATION_REGEX = Pattern.compile(HTTP_HEADER_NAME_REGEX);

    private final static String REQUEST_TARGET_HEADER_NAME = "(request-target)";

    /**
     * Built with the private constructor because the parentheses would fail the name pattern.
     */
    public static final HttpSignatureHeader REQUEST_TARGET_HEADER = new HttpSignatureHeader(REQUEST_TARGET_HEADER_NAME);

    /**
     * The lowercase name of the HTTP header. This may also be the pseudo-header "(request-target)".
     */
    @NonNull
    private final String name;

    public static HttpSignatureHeader httpSignatureHeader(String name) {
        if (!isValid(name)) {
            throw new IllegalArgumentException("Invalid HTTP header name (containing illegal characters)");
        }

        // Lowercasing makes "Date" and "date" equal, which contains() and equality depend on.
        return new HttpSignatureHeader(name.toLowerCase(Locale.ENGLISH));
    }

    public static boolean isValid(String str) {
        // The pseudo-header is accepted in any casing and becomes equal to REQUEST_TARGET_HEADER
        // after lowercasing.
        return REQUEST_TARGET_HEADER_NAME.equalsIgnoreCase(str) || VALIDATION_REGEX.matcher(str).matches();
    }

    public static String safeQuotedHeaderNames(Collection<HttpSignatureHeader> headers) {
        // Names are joined with "," and no spaces before being quoted for logging.
        String headerNames = headers.stream().map(HttpSignatureHeader::getName).collect(Collectors.joining(","));
        return LogUtil.logSafeQuote(headerNames);
    }

}
