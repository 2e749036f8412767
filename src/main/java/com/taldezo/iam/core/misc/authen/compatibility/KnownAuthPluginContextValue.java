package com.taldezo.iam.core.misc.authen.compatibility;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

/**
 * AuthPluginContextValue which allows to explicitly define the value of the context value.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class KnownAuthPluginContextValue implements AuthPluginContextValue {
	private final String contextValue;


	/**
	 * The string is returned exactly as given, with no null or format check.
	 */
	public static AuthPluginContextValue knownAuthPluginContextValue(String contextValue) {
		return new KnownAuthPluginContextValue(contextValue);
	}

	@Override
	public String contextValue() {
		return contextValue;
	}
}
