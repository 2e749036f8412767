package com.taldezo.iam.core.infrastructure.dependency.injection;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.application.dependency.injection.LegacyPluginInjector;
import com.taldezo.iam.core.misc.util.RequestAwareThreadLocal;
import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Injector;

/**
 * Delegates to a {@link ThreadLocal} to obtain the {@link Injector}, providing support for request context-specific
 * dependency injection.
 * <p>
 * After a call to {@link ThreadLocalLegacyInjector#initialize(Injector)}, the given injector can be used to retrieve
 * instances in the current request context.
 */
public final class ThreadLocalLegacyInjector implements LegacyPluginInjector {

    /**
     * Binds the injector to the current request-aware thread only. Other threads still fail in
     * getInstance until they are initialized.
     */
    public static void initialize(Injector guiceInjector) {
        THREAD_LOCAL.set(new ThreadLocalLegacyInjector(guiceInjector));
    }

    @Override
    public <T> T getInstance(Class<T> type) {
        // Always resolves through the thread's instance, not this object's own field.
        return getInjector().getInstance(type);
    }

    @VisibleForTesting
    static boolean isInitialized() {
        ThreadLocalLegacyInjector threadLocalLegacyInjector = THREAD_LOCAL.get();
        return threadLocalLegacyInjector != null && threadLocalLegacyInjector.injector != null;
    }

    @VisibleForTesting
    static Injector getInjector() {
        ThreadLocalLegacyInjector threadLocalLegacyInjector = THREAD_LOCAL.get();
        if (threadLocalLegacyInjector != null && threadLocalLegacyInjector.injector != null) {
            return threadLocalLegacyInjector.injector;
        }

        // This is reached when initialize was never called on this thread, or was called with
        // null.
        throw new FailureException("Legacy plugin injector not initialized. Legacy plugin injection can only be " +
                                   "used in REST APIs!");
    }

    /**
     * The public constructor leaves the injector unset. Such an instance only works once
     * initialize has run on the calling thread.
     */
    public ThreadLocalLegacyInjector() {
    }

    private ThreadLocalLegacyInjector(Injector injector) {
        this.injector = injector;
    }

    private static final RequestAwareThreadLocal<ThreadLocalLegacyInjector> THREAD_LOCAL = new RequestAwareThreadLocal<>();

    private Injector injector;
}
