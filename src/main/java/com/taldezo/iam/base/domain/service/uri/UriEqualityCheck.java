/*
 * Decides URI equality by reducing each URI to a canonical string and comparing the two strings.
 * Dot-segment removal comes from URI.normalize(), and the rest of the canonical form is assembled
 * by hand.
 */
package com.taldezo.iam.base.domain.service.uri;

import java.net.URI;
import java.util.Locale;
import java.util.Objects;

/**
 * Compares URIs after syntax-based normalization (RFC 3986, section 6.2.2): the scheme and host
 * are compared case-insensitively, a port equal to the scheme's default port counts as absent,
 * an empty path of an absolute http(s) URI counts as "/", and dot segments are removed. Query and
 * fragment must be equal as they are.
 */
public final class UriEqualityCheck {

    private UriEqualityCheck() {
        throw new AssertionError();
    }

    public static boolean areUrisIdentical(URI first, URI second) {
        return normalize(first).equals(normalize(second));
    }

    private static String normalize(URI uri) {
        // Removes "." and ".." segments. Example: "/a/./b/../c" becomes "/a/c".
        URI normalized = uri.normalize();
        // Opaque URIs such as "mailto:x@y" have no host or path to canonicalize, so they are
        // compared by their full text.
        if (normalized.isOpaque()) {
            return normalized.toString();
        }
        String scheme = lowerCase(normalized.getScheme());
        String host = lowerCase(normalized.getHost());
        int port = normalized.getPort() == defaultPort(scheme) ? -1 : normalized.getPort();
        String path = Objects.requireNonNullElse(normalized.getRawPath(), "");
        if (path.isEmpty() && host != null && defaultPort(scheme) != -1) {
            path = "/";
        }
        // Absent host, query or fragment are appended as the text "null", so both URIs must agree
        // on which of these components exist.
        return scheme + "://" + Objects.toString(normalized.getRawUserInfo(), "") + '@' + host + ':' + port + path
            + '?' + normalized.getRawQuery() + '#' + normalized.getRawFragment();
    }

    private static String lowerCase(String value) {
        return value == null ? null : value.toLowerCase(Locale.ROOT);
    }

    private static int defaultPort(String scheme) {
        if ("https".equals(scheme)) {
            return 443;
        }
        if ("http".equals(scheme)) {
            return 80;
        }
        return -1;
    }
}
