/*
 * Writes the given content as a cookie on the injected HTTP response. The cookie name, optional
 * path and domain, and secure flag come from the injected configuration. A signed log entry then
 * records the cookie name.
 */
package com.taldezo.iam.authentication.infrastructure.idpropagation;

import com.taldezo.iam.authentication.api.domain.model.idpropagation.ResponseAdder;
import com.taldezo.iam.authentication.application.configuration.idpropagation.CookieTicketAdderConfig;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.taldezo.iam.plugin.api.config.LogTypes;

import jakarta.inject.Inject;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

@LogicForConfig(CookieTicketAdderConfig.class)
public final class CookieTicketAdder implements ResponseAdder {

    private static final ELogger LOG = ELoggerFactory.getLogger(CookieTicketAdder.class);

    private final CookieTicketAdderConfig config;
    private final HttpServletResponse response;
    private final SigningLogger signingLogger;

    @Inject
    public CookieTicketAdder(CookieTicketAdderConfig config, HttpServletResponse response, SigningLogger signingLogger) {
        this.config = config;
        this.response = response;
        this.signingLogger = signingLogger;
    }

    @Override
    public void addToResponse(String content) {
        // Only a warning: a value containing ';' is still written unchanged. A null value skips
        // the check and is passed to the cookie as is.
        if (content != null && content.contains(";")) {
            LOG.warn(LogTypes.CONFIGURATION_ERROR, "Writing a cookie containing the reserved character ';' - this may lead to incorrectly stored cookies. Please encode the value first.");
        }
        Cookie cookie = new Cookie(config.getCookieName(), content);
        // A blank or null path leaves the cookie's path unset rather than setting an empty one;
        // the domain is handled the same way below.
        if (StringUtils.isNotBlank(config.getCookiePath())) {
            cookie.setPath(config.getCookiePath());
        }
        if (StringUtils.isNotBlank(config.getCookieDomain())) {
            cookie.setDomain(config.getCookieDomain());
        }
        // Applied in both cases, so a false configuration value explicitly produces a non-secure
        // cookie.
        cookie.setSecure(config.isSecureFlag());
        response.addCookie(cookie);
        // Only the cookie name is logged, never the ticket content.
        signingLogger.log("Added ticket cookie with name " + LogUtil.quote(config.getCookieName()) + " to response");
    }
}
