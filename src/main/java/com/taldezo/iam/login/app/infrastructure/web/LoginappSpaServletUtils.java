/*
 * Static helpers that the login app's SPA servlets use to build URLs and read the page title.
 * getBasePath resolves the context path with the gateway configuration taken from the default
 * ConfigurationContext. redirectToSpa builds every SPA redirect on top of that base path. getTitle
 * looks up the SpaCustomTitle instance stored in the servlet context under its class name and
 * delegates to it. The public path constants are SPA routes that callers pass as spaPath.
 */
package com.taldezo.iam.login.app.infrastructure.web;

import com.taldezo.iam.core.misc.util.ServletUtils;
import com.taldezo.iam.login.app.misc.util.ServletConfigUtils;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.StringUtils;

/**
 * Utils for managing URLs to UI resources and the SPA title.
 */
public final class LoginappSpaServletUtils {

    public static final String APPLICATION_ACCESS_PATH = "/auth/application/access";
    public static final String SPA_LOGOUT_PATH = "/auth/logout";
    public static final String SPA_ERROR_PATH = "/error";
    public static final String SPA_REMOTE_CONSENT_CALLBACK_PATH = "/auth/oauth2/consent/confirm";

    public static String getBasePath(HttpServletRequest request) {
        return ServletUtils.getContextPathWithWAF(request, ServletConfigUtils.findGatewayConfig(ConfigurationContext.defaultContext()));
    }

    public static void redirectToSpa(HttpServletRequest request, HttpServletResponse response, String spaPath) {
        // The base path, "/ui/app" and spaPath are joined as path segments. For example, if the
        // base path were "/login", a spaPath of "/error" and a query of "a=1" would give
        // "/login/ui/app/error?a=1".
        UriBuilder builder = UriBuilder.fromPath(getBasePath(request))
                .path("/ui/app")
                .path(spaPath);
        String query = request.getQueryString();
        // A null or empty query string leaves the URI without a query. Otherwise the original
        // query is copied over unchanged.
        if (StringUtils.isNotEmpty(query)) {
            builder.replaceQuery(query);
        }
        // toASCIIString percent-encodes any non-ASCII characters before the URI is sent as the
        // redirect location.
        ServletUtils.sendPlainRedirect(response, builder.build().toASCIIString());
    }

    public static String getTitle(HttpServletRequest request) {
        // Precondition: a SpaCustomTitle must already be stored as a context attribute under its
        // class name. If it is absent, the next line throws a NullPointerException.
        SpaCustomTitle customTitle = (SpaCustomTitle) request.getServletContext().getAttribute(SpaCustomTitle.class.getName());
        return customTitle.getTitle(request);
    }

    private LoginappSpaServletUtils() {
    }

}
