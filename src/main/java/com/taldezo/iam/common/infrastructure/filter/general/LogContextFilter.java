/*
 * On each request it makes sure the log context is initialized and then passes the current
 * ConfigurationContext to LogContextInitializerImpl. On each response it clears the logger
 * factory's log context. JAX-RS runs request filters in ascending and response filters in
 * descending priority order. Priority 150 therefore puts its request side before EnterExitFilter
 * (160) and its response side after it, so both the enter line and the exit line are logged while
 * the context is set.
 */
package com.taldezo.iam.common.infrastructure.filter.general;

import com.taldezo.iam.common.infrastructure.session.LogContextInitializer;
import com.taldezo.iam.common.infrastructure.session.LogContextInitializerImpl;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.ext.Provider;

/**
 * Initializes the {@link LogContext} for the current request and clears it from the {@link ELoggerFactory}
 * afterwards.
 */
@Provider
@Priority(FilterPriority.LOGGING)
public class LogContextFilter implements ContainerRequestFilter, ContainerResponseFilter {

    /**
     * Both providers are resolved on every call instead of in the constructor, so the filter
     * itself keeps no per-request instance.
     */
    private final jakarta.inject.Provider<LogContextInitializer> logContextInitializer;

    private final jakarta.inject.Provider<ConfigurationContext> configurationContext;

    @Inject
    public LogContextFilter(jakarta.inject.Provider<LogContextInitializer> logContextInitializer,
                            jakarta.inject.Provider<ConfigurationContext> configurationContext) {
        this.configurationContext = configurationContext;
        this.logContextInitializer = logContextInitializer;
    }

    @Override
    public void filter(ContainerRequestContext requestContext) {
        logContextInitializer.get().ensureInitialized();
        LogContextInitializerImpl.updateConfigurationContext(configurationContext.get());
    }

    @Override
    public void filter(ContainerRequestContext requestContext,
                       ContainerResponseContext responseContext) {
        // Clearing here stops this request's log context values from staying set after its
        // response.
        ELoggerFactory.getLogContext().clear();
    }

}
