package com.taldezo.iam.saml2.infrastructure;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.URI;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Contains relative common URIs of SPA pages used in SAML 2.0 common
 * areas, such as the logout pages and the error page.
 */
@Getter
@Accessors(fluent = true, chain = true)
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public enum Saml2CommonSpaUrls {
    /**
     * These paths have no leading slash and stay relative.
     */
    UI_LOGOUT_URI("ui/app/auth/logout"),
    UI_LOGOUT_RESUME_URI("ui/app/auth/logout/resume");

    /**
     * Relative URI of the SPA error page, as String.
     */
    public static final String UI_ERROR_URI_VALUE = "ui/app/error/message";

    private final String path;

    /**
     * Creates a new relative URI on each call. URI.create throws IllegalArgumentException if the
     * path is not valid URI syntax.
     */
    public URI uri() {
        return URI.create(path);
    }
}
