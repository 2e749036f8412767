/*
 * Lookup contract that returns an instance of whatever class the caller requests.
 */
package com.taldezo.iam.common.api.application.dependency.injection;

public interface LegacyPluginInjector {

	<T> T getInstance(Class<T> type);

}
