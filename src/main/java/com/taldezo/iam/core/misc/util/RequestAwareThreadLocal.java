package com.taldezo.iam.core.misc.util;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

/**
 * {@link RequestAwareThreadLocal} is a {@link ThreadLocal} that is reset after every servlet request (see
 * {@link #clearThreadLocalsOnEndRequest()}). Hence, values in this ThreadLocal are guaranteed to not be persisted
 * across servlet processings. This is important e.g. in case of application servers with thread pools (reuse of
 * threads in undefined order).
 * 
 * @param <T>
 *            The type parameter
 */
public class RequestAwareThreadLocal<T> extends ThreadLocal<T> {

    /**
     * Weak keys let unreferenced thread locals be collected without unregistering. The set is not
     * thread-safe, so adding and iteration are synchronized on the class.
     */
    private static final Set<ThreadLocal<?>> REQUEST_AWARE_THREADLOCALS = Collections.newSetFromMap(new WeakHashMap<>());

    public RequestAwareThreadLocal() {
        rememberReference(this);
    }

    /**
     * Clears all remembered request aware ThreadLocals at the end of each servlet request. Has to be called after every
     * request for/to a servlet otherwise the old GSID/requestId will still be in the ThreadLocal.
     */
    public static void clearThreadLocalsOnEndRequest() {
        int tries = 0;
        // "tries++ < 5" allows five attempts in total. After the last failure, values may remain
        // set.
        while (tries++ < 5) {
            try {
                // remove clears only the calling thread's value, so this must run on the thread
                // that handled the request. Iteration holds the same lock as registration; a
                // ConcurrentModificationException, if any, triggers a retry.
                synchronized (RequestAwareThreadLocal.class) {
                    REQUEST_AWARE_THREADLOCALS.forEach(ThreadLocal::remove);
                }
                break;
            } catch (ConcurrentModificationException e) {
                // retry up to 4 times, then give up.
            }
        }
    }

    public static <S> ThreadLocal<S> withInitialSupplier(Supplier<? extends S> supplier) {
        // A null supplier is rejected here rather than at the first get. The result is registered
        // like any other instance.
        return new SuppliedThreadLocal<>(Objects.requireNonNull(supplier));
    }

    private static synchronized void rememberReference(ThreadLocal<?> referent) {
        REQUEST_AWARE_THREADLOCALS.add(referent);
    }

    @RequiredArgsConstructor
    private static final class SuppliedThreadLocal<T> extends RequestAwareThreadLocal<T> {

        private final Supplier<? extends T> supplier;

        @Override
        protected T initialValue() {
            return supplier.get();
        }
    }
}
