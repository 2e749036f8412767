/*
 * Redirects GET and POST requests to one fixed target, taken from the servlet's "redirectTo" init
 * parameter, and keeps the incoming query string.
 */
package com.taldezo.iam.admin.app.infrastructure.servlet;

import com.taldezo.iam.core.misc.util.ServletUtils;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.UriBuilder;

public class LegacyRedirectServlet extends HttpServlet {
    private String redirectTo;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
        handleRedirect(req, resp);
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) {
        handleRedirect(req, resp);
    }

    private void handleRedirect(HttpServletRequest req, HttpServletResponse resp) {
        // The configured path is the base and the request's query replaces any query it had. For
        // example, redirectTo "/ui/app" with query "a=1" gives "/ui/app?a=1".
        String location = UriBuilder.fromPath(redirectTo)
                .replaceQuery(req.getQueryString())
                .build()
                .toString();
        ServletUtils.sendPlainRedirect(resp, location);
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // Read once during init, so every request uses the same target.
        redirectTo = config.getInitParameter("redirectTo");
    }
}
