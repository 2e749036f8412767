package com.taldezo.iam.base.infrastructure.provider;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Provider;

/**
 * Provider that caches a single instance and returns this instance each time.
 */
public final class CachingDelegationProvider<T> implements Provider<T> {

	/**
	 * Supplies the value on the first call to get() that finds no cached result.
	 */
	private final Provider<T> delegate;
	private volatile T result;

	private CachingDelegationProvider(Provider<T> delegate) {
		this.delegate = delegate;
	}

	@SuppressFBWarnings("IS2_INCONSISTENT_SYNC") // synchronization in invocation
	@Override
	public T get() {
		// Unsynchronized fast path. A null from the delegate is never cached, so the delegate is
		// called again on the next get().
		if (result == null) {
			invokeDelegate();
		}

		return result;
	}

	/**
	 * Must be synchronized because this provider may be used in threaded environments.
	 */
    private synchronized void invokeDelegate() {
		// Checked again under the lock so that concurrent first calls invoke the delegate only
		// once.
		if (result == null) {
			result = delegate.get();
		}
    }

	public static <T> CachingDelegationProvider<T> of(Provider<T> delegate) {
		return new CachingDelegationProvider<>(delegate);
	}

}
