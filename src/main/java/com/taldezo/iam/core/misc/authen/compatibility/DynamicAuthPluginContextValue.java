package com.taldezo.iam.core.misc.authen.compatibility;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

/**
 * AuthPluginContextValue which takes the canonical class name of the given Java class.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
final class DynamicAuthPluginContextValue implements AuthPluginContextValue {
	private final String canonicalName;

	/**
	 * getCanonicalName is null for anonymous and local classes, so such classes give a null
	 * context value.
	 */
	static AuthPluginContextValue dynamicAuthPluginContextValue(Class<?> clazz) {
		return new DynamicAuthPluginContextValue(clazz.getCanonicalName());
	}

	@Override
	public String contextValue() {
		return canonicalName;
	}
}
