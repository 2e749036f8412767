/*
 * Holds the settings of a deprecated plugin that builds the Cronto login message. It has no
 * behaviour of its own. Other code reads its two optional values through the Lombok-generated
 * getters, and instances are made by the framework or through the builder.
 */
package com.taldezo.iam.core.application.configuration.cronto;

import com.taldezo.iam.common.api.application.configuration.cronto.CrontoMessageProviderConfig;
import com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig;
import com.taldezo.iam.plugin.api.annotation.config.DeprecatedPlugin;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(description = "<p>Provides the same Cronto login message that is created when using the \"Cronto Authenticator\"."
					  + "</p>"
					  + "<p>This plugin exists for backward compatibility "
					  + "and uses the translations <tt>cronto.login-title</tt>, <tt>cronto.login-username</tt>, "
					  + "<tt>cronto.login-last</tt> and <tt>cronto.login-id</tt> to create a login message.</p>")
@DeprecatedPlugin
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class CrontoLegacyLoginMessageProviderConfig implements CrontoMessageProviderConfig {

	/**
	 * Optional and marked nullable. No default is declared, so readers of this value must handle
	 * null.
	 */
	@PluginProperty(description = "Context data field for the alias that is used instead of the username in the message "
								+ "that is encoded in the cryptogram during login.", optional = true)
	@Nullable
	private StringContextDataItemNameConfig usernameAlias;

	/**
	 * The default exists only in the annotation. The field has no initializer, so an instance
	 * built through the builder without a date format holds null.
	 */
	@StringProperty(description = "Date format for the \"last login\" information in the login message.",
					optional = true,
					defaultValue = "dd.MM.yyyy HH:mm")
	private String dateFormat;

}
