/*
 * HK2 factory that creates a helpdesk logger for REST requests. The logger receives a supplier
 * that reads the authenticated principal's name from the injected security context, plus a
 * provider of the log message processor.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.common.infrastructure.logger.RestHelpdeskLogger;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.processor.LogMessageProcessor;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.core.SecurityContext;

import java.security.Principal;

import org.glassfish.hk2.api.Factory;

public class HelpdeskLoggerFactory implements Factory<HelpdeskLogger> {

    private final SecurityContext securityContext;

    private final Provider<LogMessageProcessor> logMessageProcessor;

    @Inject
    public HelpdeskLoggerFactory(SecurityContext securityContext, Provider<LogMessageProcessor> logMessageProcessor) {
        this.securityContext = securityContext;
        this.logMessageProcessor = logMessageProcessor;
    }

    /**
     * HK2 calls this when the logger's scope ends; no cleanup is performed.
     */
    @Override
    public void dispose(HelpdeskLogger helpdeskLogger) {
        // nothing we can do here
    }

    @Override
    public HelpdeskLogger provide() {
        // Passing a lambda instead of a name defers the lookup until the logger asks, so the
        // principal is read at that moment. The processor provider is likewise passed on without
        // being resolved.
        return new RestHelpdeskLogger(() -> getAuthentee(securityContext), logMessageProcessor);
    }

    private static String getAuthentee(SecurityContext securityContext) {
        Principal userPrincipal = securityContext.getUserPrincipal();
        // A request without a principal, such as an unauthenticated call, is logged under
        // "unknown".
        return userPrincipal != null ? userPrincipal.getName() : "unknown";
    }

}
