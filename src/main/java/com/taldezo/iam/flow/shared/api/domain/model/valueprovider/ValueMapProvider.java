package com.taldezo.iam.flow.shared.api.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;

import java.util.Map;

/**
 * 1st level logic used to provide the "initValues" in case of {@link ValueProvidingModel} steps.
 */
@LogicForConfig(ValueMapProviderConfig.class)
public interface ValueMapProvider {

	/**
	 * Values are untyped Objects, so consumers must check the type of each one.
	 */
	Map<String, Object> provideValueMap();
}
