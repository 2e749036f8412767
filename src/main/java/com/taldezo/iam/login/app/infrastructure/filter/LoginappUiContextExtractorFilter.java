/*
 * Before each request continues down the filter chain, asks the flow-based session processing from
 * a loginapp injector to update the session context if necessary. The injector factory is built
 * once in init, so doFilter relies on init having run first.
 */
package com.taldezo.iam.login.app.infrastructure.filter;

import com.taldezo.iam.flow.shared.infrastructure.session.FlowBasedIamSessionProcessing;

import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Updates the session context if necessary before passing the request on.
 */
public final class LoginappUiContextExtractorFilter extends HttpFilter {

    private LoginappServletInjectorFactory injectorFactory;

    @Override
    public void init(FilterConfig filterConfig) {
        injectorFactory = new LoginappServletInjectorFactory(filterConfig.getServletContext());
    }

    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        FlowBasedIamSessionProcessing sessionProcessing = injectorFactory.getIamSessionProcessing();
        // Runs before chain.doFilter so that downstream filters and servlets see the updated
        // context. An exception thrown here stops the request from being passed on.
        sessionProcessing.updateSessionContextIfNecessary();
        chain.doFilter(request, response);
    }

}
