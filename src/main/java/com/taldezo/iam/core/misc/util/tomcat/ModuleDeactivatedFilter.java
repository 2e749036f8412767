/*
 * Servlet filter that, while the module is inactive, answers HTTP requests with 404 unless their
 * servlet path is on a whitelist of static resources and the health check. doFilter decides per
 * request: an active module or a non-HTTP request goes straight down the chain, otherwise
 * sendNotFoundError applies the whitelist.
 */
package com.taldezo.iam.core.misc.util.tomcat;

import com.taldezo.iam.core.misc.util.config.Config;
import com.google.common.annotations.VisibleForTesting;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * Servlet filter that sends a 404 error when a deactivated module's web resources are requested.
 * Requests whose servlet path matches the whitelist pattern get passed through.
 */
public class ModuleDeactivatedFilter implements Filter {

    /**
     * Matches servlet paths starting with /images/, /css/, /fonts/ or /rest/health; the last has
     * no trailing slash, so /rest/healthcheck also passes.
     */
    private static final Pattern WHITELIST_PATTERN = Pattern.compile("^/(images/|css/|fonts/|rest/health).*");

    /**
     * Queried on every request, so the public constructor's Config::isActive is re-read each time
     * rather than fixed at construction.
     */
    private final Supplier<Boolean> active;

    public ModuleDeactivatedFilter() {
        active = Config::isActive;
    }

    @VisibleForTesting
    ModuleDeactivatedFilter(boolean active) {
        this.active = () -> active;
    }

    @Override
    public void init(FilterConfig filterConfig) {
        // no user-configured parameters
    }

    @Override
    public void doFilter(
            ServletRequest request,
            ServletResponse response,
            FilterChain chain) throws IOException, ServletException {

        // The pattern variables httpRequest and httpResponse are used only in the else branch,
        // where both instanceof checks have succeeded.
        if (active.get() || !(request instanceof HttpServletRequest httpRequest) ||
                !(response instanceof HttpServletResponse httpResponse)) {
            chain.doFilter(request, response);
        } else {
            sendNotFoundError(httpRequest, httpResponse, chain);

        }
    }

    private static void sendNotFoundError(
            HttpServletRequest request,
            HttpServletResponse response,
            FilterChain chain) throws IOException, ServletException {

        if (WHITELIST_PATTERN.matcher(request.getServletPath()).matches()) {
            // whitelisted resources are passed through even when the module is deactivated
            chain.doFilter(request, response);
        } else {
            // The chain is not continued, so no later filter or servlet sees the request; for
            // example /login gets a 404.
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    @Override
    public void destroy() {
        // nothing to do
    }
}
