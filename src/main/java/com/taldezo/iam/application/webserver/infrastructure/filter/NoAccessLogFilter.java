/*
 * Marks each request that passes through this filter with a request attribute whose name and value
 * are both CONDITION_UNLESS, so that request logging conditioned on that attribute leaves the
 * request out.
 */
package com.taldezo.iam.application.webserver.infrastructure.filter;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;

/**
 * Marks requests which should not have access log.
 */
public final class NoAccessLogFilter implements Filter {

    public static final String CONDITION_UNLESS = "NoAccessLogFilter";

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws ServletException, IOException {
        request.setAttribute(CONDITION_UNLESS, CONDITION_UNLESS);
        // The attribute is set before the chain runs, so it is already present when logging
        // happens after the response.
        chain.doFilter(request, response);
    }
}
