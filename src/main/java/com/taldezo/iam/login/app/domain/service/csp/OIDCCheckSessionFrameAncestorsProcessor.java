/*
 * Rewrites the Content-Security-Policy for OpenID Connect check-session pages so that any origin
 * may frame them, and leaves the policy unchanged for every other path. process tests the request
 * path against the check-session pattern. On a match it replaces the frame-ancestors directive
 * with a wildcard, or prepends one when the policy has none.
 */
package com.taldezo.iam.login.app.domain.service.csp;

import com.taldezo.iam.common.domain.service.csp.ContentSecurityPolicyProcessor;
import com.taldezo.iam.core.misc.util.ServletUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Responsible for allowing any site as the parent of the OpenID Connect session check iframes.
 */
public final class OIDCCheckSessionFrameAncestorsProcessor implements ContentSecurityPolicyProcessor {
    /**
     * matches() requires the whole path to fit, so /oauth2/v3/main/session/check/ matches but
     * /oauth2/v3/main/check-session/extra does not.
     */
    private static final Pattern OIDC_CHECK_SESSION_PATH_PATTERN = Pattern.compile("^(/ui/app/oauth2/authorization-servers|/oauth2/v3)/[^/]+/(check-session|session/check)/?");
    private static final String FRAME_ANCESTORS = "frame-ancestors ";
    private static final Pattern FRAME_ANCESTORS_PATTERN = Pattern.compile("\\bframe-ancestors [^;]*");

    private final HttpServletRequest request;

    public OIDCCheckSessionFrameAncestorsProcessor(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public String process(String contentSecurityPolicy) {
        if (!isOidcSessionFramePath(ServletUtils.getPath(request))) {
            return contentSecurityPolicy;
        }
        return withFrameAncestorsAll(contentSecurityPolicy);
    }

    private String withFrameAncestorsAll(String contentSecurityPolicy) {
        final Matcher matcher = FRAME_ANCESTORS_PATTERN.matcher(contentSecurityPolicy);

        if (matcher.find()) {
            // Every frame-ancestors directive is replaced up to the next semicolon, and
            // quoteReplacement keeps the replacement text from being read as group references.
            return matcher.replaceAll(Matcher.quoteReplacement(FRAME_ANCESTORS + "*"));
        }

        // Example: "default-src 'self'" becomes "frame-ancestors *; default-src 'self'".
        return FRAME_ANCESTORS + "*; " + contentSecurityPolicy;
    }

    private boolean isOidcSessionFramePath(final String path) {
        return OIDC_CHECK_SESSION_PATH_PATTERN.matcher(path).matches();
    }
}
