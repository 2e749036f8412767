/*
 * Holds the one name under which a date context data item is stored; DateContextDataItemConfig
 * returns it from getContextDataName and uses it as the default database column. Lombok supplies
 * the no-args, all-args and builder constructors.
 */
package com.taldezo.iam.core.application.configuration.contextdata;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Context Data item of type LocalDate (a date without any time information).", displayName = "LocalDate Context Data Item Name")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class DateContextDataItemNameConfig implements ContextDataItemNameConfig {
	/**
	 * Returned unchanged by getContextDataName, so a null here reaches callers as null.
	 */
	@StringProperty(description = "The name of the context data field under which the date value is stored.", exampleValues = "birthdate", optional = false)
	private String contextDataName;

	@Override
	public String getContextDataName() {
		return contextDataName;
	}
}
