package com.taldezo.iam.common.infrastructure.filter.general;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;

/**
 * Sets a special attribute in the current servlet request. Requests with this attribute are then omitted from the
 * access log.
 */
public final class NoAccessLogFilter implements Filter {

    private static final String CONDITION_UNLESS = "NoAccessLogFilter";

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws ServletException,
            IOException {
        // Set before the rest of the chain runs, so the attribute is present however processing
        // ends.
        request.setAttribute(CONDITION_UNLESS, CONDITION_UNLESS);
        chain.doFilter(request, response);
    }

    /**
     * The filter keeps no configuration or resources, so init and destroy do nothing.
     */
    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void destroy() {
    }

}
