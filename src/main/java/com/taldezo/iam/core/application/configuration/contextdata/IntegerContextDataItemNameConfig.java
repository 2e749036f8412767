/*
 * Holds the one name under which an integer context data item is stored;
 * IntegerContextDataItemConfig returns it from getContextDataName and falls back to it for the
 * column. Lombok generates builder, all-args and no-args constructors.
 */
package com.taldezo.iam.core.application.configuration.contextdata;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Context Data item of type Integer.", displayName = "Integer Context Data Item Name")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class IntegerContextDataItemNameConfig implements ContextDataItemNameConfig {

	/**
	 * Required; getContextDataName returns it as stored, null included.
	 */
	@StringProperty(description = "The name of the context data field under which the integer value is stored.", exampleValues = { "failed_logins",
		"total_logins" }, optional = false)
	private String contextDataName;

	@Override
	public String getContextDataName() {
		return contextDataName;
	}
}
