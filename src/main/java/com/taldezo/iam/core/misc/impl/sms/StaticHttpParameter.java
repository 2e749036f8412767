/*
 * Configurable HTTP parameter with a fixed, required name and an optional fixed value, created
 * either through the builder or through the no-argument constructor plus property injection.
 */
package com.taldezo.iam.core.misc.impl.sms;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(description = "HTTP Parameter with a static and optional value.", displayName = "Static HTTP Parameter")
public class StaticHttpParameter implements HttpParameter {

	@Getter
	@StringProperty(description = "The name of the HTTP Parameter.", optional = false)
	private String name;

	@Getter
	@StringProperty(description = "The value of the HTTP Parameter. "
			+ "Leaving it empty will only add the name to the URL of the HTTP request, e.g. mydomain.com?name instead of mydomain.com?name=value.",
			optional = true)
	private String value;

	@Override
	public @Nullable String getValue() {
		return value;
	}
}
