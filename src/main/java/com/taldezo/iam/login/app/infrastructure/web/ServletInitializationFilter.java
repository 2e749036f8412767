package com.taldezo.iam.login.app.infrastructure.web;

import com.taldezo.iam.common.infrastructure.RequestPathUtil;
import com.taldezo.iam.common.infrastructure.session.LogContextInitializer;
import com.taldezo.iam.common.infrastructure.session.LogContextInitializerImpl;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.login.app.infrastructure.filter.LoginappServletInjectorFactory;
import com.taldezo.iam.login.app.misc.RequestThreadContext;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.google.common.annotations.VisibleForTesting;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

/**
 * Filter that initializes the configuration and log context for servlet requests.
 * <p>
 * This filter stores the {@link HttpServletRequest} and {@link HttpServletResponse} in {@link RequestThreadContext}
 * and applies the configured session idle timeout after the request has been processed.
 */
@SuppressWarnings("java:S2259")
public final class ServletInitializationFilter implements Filter {

    private LoginappServletInjectorFactory injectorFactory;

    public ServletInitializationFilter() {
    }

    /**
     * Takes a ready factory. Calling init afterwards replaces it with one built from the servlet
     * context.
     */
    @VisibleForTesting
    ServletInitializationFilter(LoginappServletInjectorFactory injector) {
        injectorFactory = injector;
    }

    @Override
    public void init(FilterConfig config) throws ServletException {
        injectorFactory = new LoginappServletInjectorFactory(config.getServletContext());
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        // Non-HTTP requests, static assets and Jersey calls pass straight through, with no thread
        // or log context set up.
        if (!(request instanceof HttpServletRequest servletRequest) || !(response instanceof HttpServletResponse servletResponse) || isExcluded(request)) {
            // The filter does NOT apply...
            chain.doFilter(request, response);
            return;
        }

        // The log context is initialized before the request and configuration are bound to the
        // thread, so downstream code sees all three.
        ConfigurationContext context = injectorFactory.getConfigurationContext();
        initLogContext(context);
        try {
            RequestThreadContext.setRequestAndResponse(servletRequest, servletResponse);
            RequestThreadContext.setConfigurationContext(context);

            chain.doFilter(servletRequest, servletResponse);

            // Runs after the chain because the session may be created while the request is handled.
            // getSession(false) never creates one here.
            setSessionTimeout(servletRequest, context);
        } finally {
            // On reaching this point, it is the end of the processing of the current request.
            // So the log context and the thread-bound state should be emptied.
            RequestThreadContext.clear();
            ELoggerFactory.getLogContext().clear();
        }
    }

    private void initLogContext(ConfigurationContext context) {
        LogContextInitializer logContextInitializer = injectorFactory.getLogContextInitializer();
        logContextInitializer.ensureInitialized();
        LogContextInitializerImpl.updateConfigurationContext(context);
    }

    private static boolean isExcluded(ServletRequest request) {
        return RequestPathUtil.isStaticAsset(request) || RequestPathUtil.isJerseyCall(request);
    }

    // Applies the configured idle timeout to the current session, if any
    private static void setSessionTimeout(HttpServletRequest request, ConfigurationContext context) {
        HttpSession session = request.getSession(false);
        if (session != null) {
            // toIntExact throws ArithmeticException if the idle timeout exceeds Integer.MAX_VALUE
            // seconds.
            session.setMaxInactiveInterval(Math.toIntExact(Loginapp.get(context).getSessionIdleTimeout().toSeconds()));
        }
    }

}
