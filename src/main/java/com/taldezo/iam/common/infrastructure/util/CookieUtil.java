package com.taldezo.iam.common.infrastructure.util;

import com.taldezo.iam.common.api.domain.model.cookie.KnownSameSitePolicy;
import com.taldezo.iam.common.api.domain.model.cookie.SameSitePolicy;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Objects;

import org.apache.tomcat.util.http.Rfc6265CookieProcessor;

/**
 * Util for creating cookies.
 */
public class CookieUtil {

    /**
     * Add cookie to response, applying the given {@link SameSitePolicy}.
     *
     * @param response the response
     * @param cookie the cookie
     * @param sameSitePolicy the SameSite policy
     */
    public static void setCookie(final HttpServletResponse response, final Cookie cookie, final SameSitePolicy sameSitePolicy) {
        response.addHeader("Set-Cookie", getSetCookieValue(cookie, sameSitePolicy));
    }

    private static String getSetCookieValue(final Cookie cookie, final SameSitePolicy sameSitePolicy) {
        // A new processor is built per call because the SameSite setting is configured on the
        // processor instance, not on the cookie.
        final Rfc6265CookieProcessor processor = new Rfc6265CookieProcessor();
        // A null SameSite value leaves the processor's default in place instead of passing null
        // in.
        if (sameSitePolicy.sameSiteValue() != null) {
            processor.setSameSiteCookies(sameSitePolicy.sameSiteValue());
        }
        // SameSite=None cookies are always marked as secure
        if (Objects.equals(sameSitePolicy.sameSiteValue(), KnownSameSitePolicy.NONE.sameSiteValue())) {
            // This changes the caller's cookie object as well as the header.
            cookie.setSecure(true);
        }
        return processor.generateHeader(cookie, null);
    }
}
