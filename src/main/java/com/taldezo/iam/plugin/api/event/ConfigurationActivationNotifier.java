/*
 * Static registry of callbacks, all run each time a configuration is activated. Callbacks are
 * added with registerCallback and never removed. The list is a CopyOnWriteArrayList, so a
 * notification runs over a snapshot: callbacks registered during a run are called only from the
 * next activation on.
 */
package com.taldezo.iam.plugin.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells registered callbacks that a new configuration has been activated, so that they can drop
 * what they derived from the previous one (caches and the like).
 */
public final class ConfigurationActivationNotifier {

	/**
	 * Called after each activation of a configuration.
	 */
	@FunctionalInterface
	public interface ActivationCallback {
		/**
		 * Runs after an activation; an exception thrown here stops the callbacks after it in the
		 * list, because forEach passes it on.
		 */
		void configurationActivated();
	}

	/**
	 * Shared by all threads; registering the same callback twice makes it run twice per
	 * activation.
	 */
	private static final List<ActivationCallback> CALLBACKS = new CopyOnWriteArrayList<>();

	/**
	 * Private, because all members are static.
	 */
	private ConfigurationActivationNotifier() {
	}

	/**
	 * Adds to the end of the list, so callbacks run in the order they were registered.
	 */
	public static void registerCallback(ActivationCallback callback) {
		CALLBACKS.add(callback);
	}

	/**
	 * Calls every registered callback, in the order they were registered.
	 */
	public static void configurationActivated() {
		// Calls the callbacks on the calling thread, one after another.
		CALLBACKS.forEach(ActivationCallback::configurationActivated);
	}
}
