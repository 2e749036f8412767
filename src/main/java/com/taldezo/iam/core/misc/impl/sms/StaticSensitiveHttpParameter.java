/*
 * Configurable HTTP parameter with a fixed name and value, both required, where the value is
 * flagged as sensitive for the configuration layer.
 */
package com.taldezo.iam.core.misc.impl.sms;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(description = "HTTP Parameter with a value that is static and also sensitive (e.g. password).", displayName = "Sensitive HTTP Parameter")
public class StaticSensitiveHttpParameter implements HttpParameter {

	@Getter
	@StringProperty(description = "The name of the HTTP Parameter.", optional = false)
	private String name;

	@Getter
	@StringProperty(description = "The sensitive value of the HTTP Parameter.", optional = false, isSensitive = true)
	private String value;
}
