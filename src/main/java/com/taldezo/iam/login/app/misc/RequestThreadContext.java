/*
 * Per-thread holder of the current request, response and a replaceable configuration context.
 * setRequestAndResponse must be called before any getter or setConfigurationContext on that
 * thread; otherwise get().get() throws NoSuchElementException. clear removes the entry so the next
 * request on the thread starts fresh.
 */
package com.taldezo.iam.login.app.misc;

import com.taldezo.iam.core.misc.util.RequestAwareThreadLocal;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Optional;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class RequestThreadContext {

    private static final RequestAwareThreadLocal<RequestThreadContext> THREAD_LOCAL = new RequestAwareThreadLocal<>();

    @NonNull
    private final HttpServletRequest request;
    @NonNull
    private final HttpServletResponse response;

    /**
     * Not part of the constructor, so each new holder starts with the default context until
     * setConfigurationContext replaces it.
     */
    private ConfigurationContext context = ConfigurationContext.defaultContext();

    public static void setRequestAndResponse(HttpServletRequest request, HttpServletResponse response) {
        THREAD_LOCAL.set(new RequestThreadContext(request, response));
    }

    public static void clear() {
        THREAD_LOCAL.remove();
    }

    private static Optional<RequestThreadContext> get() {
        return Optional.ofNullable(THREAD_LOCAL.get());
    }

    public static ConfigurationContext getConfigurationContext() {
        return get().get().context;
    }

    public static void setConfigurationContext(ConfigurationContext contextToSet) {
        get().get().context = contextToSet;
    }

    public static HttpServletRequest getRequest() {
        return get().get().request;
    }

    public static HttpServletResponse getResponse() {
        return get().get().response;
    }
}
