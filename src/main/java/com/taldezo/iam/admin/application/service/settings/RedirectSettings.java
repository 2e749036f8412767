/*
 * Decides whether a login URL or an after-logout URL is an allowed redirect target by checking it
 * against an optional configured regular expression, one per kind of URL. Both public checks pass
 * their URL, pattern and a log label to one shared matcher. With no pattern configured or a blank
 * URL the answer is always false; otherwise the whole URL must match the pattern. Each decision is
 * logged at debug level.
 */
package com.taldezo.iam.admin.application.service.settings;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.regex.Pattern;

import lombok.Builder;

import org.apache.commons.lang3.StringUtils;

@Builder
public record RedirectSettings(Optional<Pattern> allowedLoginUrlPattern,
                               Optional<Pattern> allowedAfterLogoutUrlPattern) implements Settings {

    private static final ELogger LOG = ELoggerFactory.getLogger(RedirectSettings.class);

    public boolean isValidAfterLogoutUrl(@Nullable final String afterLogoutUrl) {
        return matchesPattern(afterLogoutUrl, allowedAfterLogoutUrlPattern, "afterLogoutUrl");
    }

    public boolean isValidLoginUrl(@Nullable final String loginUrl) {
        return matchesPattern(loginUrl, allowedLoginUrlPattern, "loginUrl");
    }

    private static boolean matchesPattern(@Nullable final String urlToCheck, final Optional<Pattern> pattern, final String paramName) {
        // Fails closed: a missing pattern or a null, empty or whitespace-only URL is rejected
        // before any regex runs.
        if (pattern.isEmpty() || StringUtils.isBlank(urlToCheck)) {
            logNoMatch(urlToCheck, pattern, paramName);
            return false;
        } else {
            final boolean matches = pattern.get().matcher(urlToCheck).matches();
            logPotentialMatch(urlToCheck, pattern, paramName, matches);
            return matches;
        }
    }

    private static void logPotentialMatch(final String urlToCheck, final Optional<Pattern> pattern, final String paramName, final boolean matches) {
        LOG.debug(String.format("%s=%s %s the configured pattern %s.",
                paramName, LogUtil.logSafeQuote(urlToCheck), matches ? "matches" : "does not match", LogUtil.quote(pattern.orElse(null))));
    }

    private static void logNoMatch(final String urlToCheck, final Optional<Pattern> pattern, final String paramName) {
        // Logs only when a non-blank URL meets a missing pattern; a blank URL is rejected without
        // any log line.
        if (pattern.isEmpty() && StringUtils.isNotBlank(urlToCheck)) {
            LOG.debug(String.format("%s=%s does not match. No pattern configured.", paramName, LogUtil.logSafeQuote(urlToCheck)));
        }
    }

}
