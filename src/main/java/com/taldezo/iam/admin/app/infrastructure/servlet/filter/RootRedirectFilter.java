/*
 * Servlet filter that answers a request whose path is exactly "/" with a plain redirect to the
 * admin app's login path and passes every other request down the chain. doFilter asks
 * redirectRequired, and on a match handleRedirect writes the response and the chain is not called.
 */
package com.taldezo.iam.admin.app.infrastructure.servlet.filter;

import com.taldezo.iam.admin.app.infrastructure.servlet.AdminappRedirect;
import com.taldezo.iam.core.misc.util.ServletUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Responsible for redirecting requests to {@code /} to the login page.
 */
public class RootRedirectFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) {
        // unused
    }

    @Override
    @SuppressFBWarnings("BC_UNCONFIRMED_CAST")
    public void doFilter(final ServletRequest request, final ServletResponse response,
                         final FilterChain chain) throws IOException, ServletException {
        // The casts require the container to hand over HTTP request and response objects.
        if (redirectRequired((HttpServletRequest) request)) {
            handleRedirect((HttpServletRequest) request, (HttpServletResponse) response);
        } else {
            chain.doFilter(request, response);
        }
    }

    @Override
    public void destroy() {
        // unused
    }

    private void handleRedirect(HttpServletRequest req, HttpServletResponse resp) {
        // AdminappRedirect.of(req) builds the login location from this request, so the target is
        // derived per request rather than fixed.
        String location = AdminappRedirect.of(req).getLoginPath().getLocation();
        ServletUtils.sendPlainRedirect(resp, location);
    }

    private boolean redirectRequired(HttpServletRequest req) {
        // Only an exact "/" matches, so "/login" or an empty path falls through to the chain;
        // comparing from the constant side also yields false, not an exception, if getPath returns
        // null.
        return "/".equals(ServletUtils.getPath(req));
    }
}
