/*
 * Fills the log context from ELoggerFactory with the session ID, request ID, correlation ID and
 * client IP, at most once per servlet request. A request attribute records that this has happened,
 * so later calls in the same request return at once. Each provider is read only when the filling
 * actually runs. A separate static helper records the configuration context in the same log
 * context.
 */
package com.taldezo.iam.common.infrastructure.session;

import com.taldezo.iam.common.domain.model.request.ClientIp;
import com.taldezo.iam.common.domain.model.request.CorrelationId;
import com.taldezo.iam.common.domain.model.request.RequestId;
import com.taldezo.iam.common.domain.model.session.SessionId;
import com.taldezo.iam.core.misc.util.IamLogUtil;
import com.taldezo.iam.elog.api.ELogContext;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletRequest;

public final class LogContextInitializerImpl implements LogContextInitializer {

    /**
     * Request attribute key that holds Boolean.TRUE once the log context has been filled for that
     * request; it is public, so other code can read or set it.
     */
    public static final String ALREADY_INITIALIZED = "IAM_LOG_CONTEXT_ALREADY_INITIALIZED";

    private final Provider<HttpServletRequest> request;
    private final Provider<SessionId> sessionId;
    private final Provider<RequestId> requestId;
    private final Provider<ClientIp> clientIp;
    private final Provider<CorrelationId> correlationId;

    @Inject
    public LogContextInitializerImpl(final @Nonnull Provider<HttpServletRequest> request,
                                     final @Nonnull Provider<SessionId> sessionId,
                                     final @Nonnull Provider<RequestId> requestId,
                                     final @Nonnull Provider<ClientIp> clientIp,
                                     final @Nonnull Provider<CorrelationId> correlationId) {
        this.request = request;
        this.sessionId = sessionId;
        this.requestId = requestId;
        this.clientIp = clientIp;
        this.correlationId = correlationId;
    }

    @Override
    public void ensureInitialized() {
        if (isAlreadyInitialized()) {
            return;
        }
        // The request is marked before any value is written. If a later step throws, further calls
        // in the same request still return early and do not retry.
        markAsInitialized();
        ELogContext logContext = ELoggerFactory.getLogContext();
        IamLogUtil.initializeLogContext(logContext);
        logContext.put("GSID", sessionId.get().id());
        logContext.put("REQUEST_ID", requestId.get().id());
        // With no correlation ID the key is removed rather than left alone, so a value already in
        // the log context is not logged with this request.
        if (correlationId.get().isPresent()) {
            logContext.put("CORRELATION_ID", correlationId.get().id());
        } else {
            logContext.remove("CORRELATION_ID");
        }
        addClientIpToLogContext();
    }

    private boolean isAlreadyInitialized() {
        // A missing attribute comes back as null and counts as not initialized; any value set
        // under this key must be a Boolean for the cast to succeed.
        Boolean initialized = (Boolean) request.get().getAttribute(ALREADY_INITIALIZED);
        return initialized != null && initialized;
    }

    private void markAsInitialized() {
        request.get().setAttribute(ALREADY_INITIALIZED, Boolean.TRUE);
    }

    /**
     * Updates the config context in the log context.
     *
     * @param contextToChange
     *            the configuration context to put into the log context
     */
    public static void updateConfigurationContext(final ConfigurationContext contextToChange) {
        // The logged form is whatever toString of the ConfigurationContext returns; a null
        // argument throws NullPointerException here.
        ELoggerFactory.getLogContext().put("CONFIG_CONTEXT", contextToChange.toString());
    }

    /**
     * Adds an entry for the client IP address to the request log data
     * and includes the IP address in the log context under the key {@code CLIENT_IP}.
     */
    private void addClientIpToLogContext() {
        // The provider is read once, so the request log data entry and the CLIENT_IP log context
        // entry always hold the same value.
        String clientIpValue = clientIp.get().value();
        IamLogUtil.addRequestLogData(request.get(), "clientIp", clientIpValue);
        ELoggerFactory.getLogContext().put("CLIENT_IP", clientIpValue);
    }

}
