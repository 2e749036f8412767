/*
 * Parses an Authorization header value of the form scheme then token and returns the token only
 * when the scheme is Bearer, compared without regard to case.
 */
package com.taldezo.iam.common.infrastructure.credential;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;

import java.util.List;
import java.util.Optional;

public class BearerTokenExtractor {

    private static final String AUTHORIZATION_HEADER_BEARER_PREFIX = "Bearer";
    private static final ELogger LOG = ELoggerFactory.getLogger(BearerTokenExtractor.class);

    public Optional<String> extract(String authorizationHeader) {
        // A null header fails here, before any parsing.
        Preconditions.checkNotNull(authorizationHeader);

        // The value is split on whitespace and empty pieces are dropped, so " Bearer   abc " gives
        // ["Bearer", "abc"].
        List<String> parts = Splitter.on(CharMatcher.whitespace())
                .trimResults()
                .omitEmptyStrings()
                .splitToList(authorizationHeader);

        // Example: "Bearer" alone or "Bearer a b" gives empty.
        if (parts.size() != 2) {
            LOG.debug("Authorization header does not consist of exactly two parts.");
            return Optional.empty();
        }

        // "bearer abc" is accepted because the prefix check ignores case.
        if (!AUTHORIZATION_HEADER_BEARER_PREFIX.equalsIgnoreCase(parts.getFirst())) {
            LOG.debug("Authorization header does not start with \"" + AUTHORIZATION_HEADER_BEARER_PREFIX + "\".");
            return Optional.empty();
        }

        return Optional.of(parts.get(1));
    }
}
