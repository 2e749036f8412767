/*
 * Holds the one name under which a string context data item is stored; StringContextDataItemConfig
 * returns it from getContextDataName and uses it as the default column. Lombok generates builder,
 * no-args and all-args constructors.
 */
package com.taldezo.iam.core.application.configuration.contextdata;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Context Data item of type String.", displayName = "String Context Data Item Name")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class StringContextDataItemNameConfig implements ContextDataItemNameConfig {
	/**
	 * Required; getContextDataName hands it back unchanged, null included.
	 */
	@StringProperty(description = "The name of the context data field under which the string value is stored.", exampleValues = { "givenname",
		"name", "address", "realm" }, optional = false)
	private String contextDataName;

	@Override
	public String getContextDataName() {
		return contextDataName;
	}
}
