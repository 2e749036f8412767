/*
 * Compares two URIs as origins by scheme, host and port. Strict mode requires equal schemes, equal
 * hosts ignoring case and equal effective ports. Lax mode treats http and https, and their default
 * ports 80 and 443, as interchangeable. A missing port is replaced by the scheme default before
 * comparing.
 */
package com.taldezo.iam.common.infrastructure.filter.security;

import java.net.URI;

import org.apache.commons.lang3.Strings;

public final class CorsUtils {

    private CorsUtils() {
    }

    public static boolean isSameOrigin(final URI uri1, final URI uri2, final boolean strictCorsValidation) {
        if (!strictCorsValidation) {
            return Strings.CI.equals(uri1.getHost(), uri2.getHost())
                    && laxPortMatching(uri1, uri2)
                    && laxSchemeMatching(uri1.getScheme(), uri2.getScheme());
        }

        // strict CORS validation:
        return Strings.CI.equals(uri1.getScheme(), uri2.getScheme())
                && Strings.CI.equals(uri1.getHost(), uri2.getHost())
                && getNormalizedPort(uri1) == getNormalizedPort(uri2);
    }

    private static boolean laxSchemeMatching(final String scheme1, final String scheme2) {
        // matching http and https is ok, as well as full equality
        return Strings.CI.startsWith(scheme1, "http") && Strings.CI.startsWith(scheme2, "http")
                || Strings.CI.equals(scheme1, scheme2);
    }

    private static boolean laxPortMatching(final URI uri1, final URI uri2) {
        // port 80 and 443 are interchangeable to support both http & https
        int port1 = getNormalizedPort(uri1);
        int port2 = getNormalizedPort(uri2);
        if (port1 == 80 || port1 == 443) {
            return port2 == 80 || port2 == 443;
        }
        return port1 == port2;
    }

    public static int getNormalizedPort(final URI uri) {
        if (uri.getPort() < 0 && uri.getScheme().equalsIgnoreCase("http")) {
            return 80;
        }
        if (uri.getPort() < 0 && uri.getScheme().equalsIgnoreCase("https")) {
            return 443;
        }
        // For other schemes without an explicit port this returns -1, so two such URIs compare
        // equal on port.
        return uri.getPort();
    }
}
