/*
 * Builds a new LegacyPluginInjector on each call by loading one fixed implementation class name
 * and invoking its no-argument constructor.
 */
package com.taldezo.iam.common.api.application.dependency.injection;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;

import java.lang.reflect.InvocationTargetException;

/**
 * Creates the {@link LegacyPluginInjector} implementation by reflection, as it lives in a module not visible here.
 */
public final class LegacyPluginInjectorFactory {

	/**
	 * Resolved with Class.forName, so renaming or moving that class breaks getInjector only at run
	 * time.
	 */
	private static final String PLUGIN_INJECTOR_IMPL = "com.taldezo.iam.core.infrastructure.dependency.injection.ThreadLocalLegacyInjector";

	private LegacyPluginInjectorFactory() {
	}

	public static LegacyPluginInjector getInjector() {
		try {
			Class<?> injector = Class.forName(PLUGIN_INJECTOR_IMPL);
			return (LegacyPluginInjector) injector.getDeclaredConstructor().newInstance();
		}
		catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException
				| InvocationTargetException e) {
			// Every lookup or construction failure is wrapped in FailureException with the cause
			// kept, so callers handle one exception type.
			throw new FailureException("Unable to provide LegacyPluginInjector", e);
		}
	}

}
