/*
 * Pulls an access token out of a configured HTTP header and parses it. extractAccessToken first
 * checks that settings exist. extractRawToken then reads and trims the header and strips an
 * optional case-insensitive scheme prefix. Last, a parser built from the settings' token
 * representation turns the remaining string into a RawOAuth2Token.
 */
package com.taldezo.iam.oauth2.infrastructure.credential;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.domain.model.parser.RawOAuth2TokenParser;
import com.taldezo.iam.oauth2.domain.model.settings.AccessTokenHeaderSettings;
import com.taldezo.iam.oauth2.domain.model.token.RawOAuth2Token;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public final class OAuth2AccessTokenExtractionServiceImpl implements OAuth2AccessTokenExtractionService {

    private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2AccessTokenExtractionServiceImpl.class);

    /**
     * Empty when no header settings are bound; every extraction then returns empty without
     * touching the request.
     */
    private final Optional<AccessTokenHeaderSettings> settings;

    @Inject
    public OAuth2AccessTokenExtractionServiceImpl(Optional<AccessTokenHeaderSettings> settings) {
        this.settings = settings;
    }

    @Override
    public Optional<RawOAuth2Token> extractAccessToken(HttpServletRequest request) {
        if (settings.isEmpty()) {
            LOG.debug("No AS configuration present. Cannot extract Access Token.");
            return Optional.empty();
        }
        // A new parser is built on each call from the same settings. An empty raw token skips
        // parsing, and the parser may itself return empty.
        return extractRawToken(settings.get(), request)
                .flatMap(t -> tokenParser(settings.get())
                        .parseRawOAuth2Token(t));
    }

    private RawOAuth2TokenParser tokenParser(AccessTokenHeaderSettings headerSettings) {
        return new RawOAuth2TokenParser(headerSettings.getTokenRepresentation());
    }

    /**
     * Extracts the raw token (whichever header-variant used, e.g., Bearer, MAC, etc.)
     *
     * @param request the HTTP request
     * @return the raw token
     */
    private Optional<String> extractRawToken(AccessTokenHeaderSettings accessTokenHeaderSettings, HttpServletRequest request) {
        // Missing, empty and whitespace-only headers all become null here, so they take the same
        // early exit.
        String rawHeader = StringUtils.trimToNull(request.getHeader(accessTokenHeaderSettings.getHeaderName()));
        if (rawHeader == null) {
            LOG.debug("Header " + LogUtil.quote(accessTokenHeaderSettings.getHeaderName()) + " is not present or empty. Cannot extract Access Token.");
            return Optional.empty();
        }
        if (accessTokenHeaderSettings.getHeaderPrefixCaseInsensitive().isEmpty()) {
            return Optional.of(rawHeader);
        }
        // The space is part of the match: with prefix Bearer, a trimmed header of just "Bearer"
        // fails, while "bearer abc" passes and yields "abc".
        String expectedPrefix = accessTokenHeaderSettings.getHeaderPrefixCaseInsensitive().get() + " ";
        if (!Strings.CI.startsWith(rawHeader, expectedPrefix)) {
            LOG.debug("Header does not start with " + LogUtil.quote(expectedPrefix) + ". Cannot extract Access Token.");
            return Optional.empty();
        }
        // Only the prefix and one space are removed, so "Bearer   abc" yields "  abc" with the
        // extra spaces kept.
        return Optional.of(Strings.CI.removeStart(rawHeader, expectedPrefix));
    }
}
