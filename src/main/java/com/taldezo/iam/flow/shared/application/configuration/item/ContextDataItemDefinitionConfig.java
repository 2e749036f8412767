/*
 * Common contract for context data item configurations, adding the item's context data name and
 * the Java class of its value.
 */
package com.taldezo.iam.flow.shared.application.configuration.item;

import com.taldezo.iam.flow.shared.api.application.configuration.item.SelfServiceItemDefinitionConfig;
import com.taldezo.iam.flow.shared.api.application.configuration.item.UserDataItemDefinitionConfig;

public interface ContextDataItemDefinitionConfig<T> extends UserDataItemDefinitionConfig, SelfServiceItemDefinitionConfig {

	String getContextDataItemName();

	/**
	 * The type parameter ties this class to the value type, for example Boolean, Date or LocalDate
	 * in the implementations.
	 */
	Class<T> getType();

}
