package com.taldezo.iam.core.misc.authen.compatibility;

/**
 * Interface for describing class as providing the dynamic {@link AuthPluginContextValue}.
 * Default implementation provides {@link DynamicAuthPluginContextValue} derived from the class which implements it.
 */
@SuppressWarnings("java:S6548")
public interface HasAuthPluginContextValue {
	default AuthPluginContextValue authPluginClassContextValue() {
		// Uses the runtime class, so each implementing class gets its own name, not this
		// interface's.
		return DynamicAuthPluginContextValue.dynamicAuthPluginContextValue(this.getClass());
	}
}
