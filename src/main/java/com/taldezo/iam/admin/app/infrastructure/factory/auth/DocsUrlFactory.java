package com.taldezo.iam.admin.app.infrastructure.factory.auth;

import java.net.URI;
import java.util.regex.Pattern;

public final class DocsUrlFactory {

    private static final Pattern VERSION_FOR_DOCS_URL_SLUG = Pattern.compile("(\\d+)\\.(\\d+).*");

    /**
     * Generates an URL to the instance version dependent docs, ending for example in {@code iam/8.0}
     */
    static URI docsUrl(String version) {
        // The first "digits.digits" match is cut to major.minor, e.g. "8.0.3" gives "iam/8.0". A
        // version with no such match is appended unchanged.
        String slug = "iam/" + VERSION_FOR_DOCS_URL_SLUG.matcher(version).replaceFirst("$1\\.$2");
        // URI.create throws IllegalArgumentException if the version holds characters not allowed
        // in a URI.
        return URI.create("https://docs.vendor.example/" + slug);
    }

    private DocsUrlFactory() {
        throw new AssertionError();
    }
}
