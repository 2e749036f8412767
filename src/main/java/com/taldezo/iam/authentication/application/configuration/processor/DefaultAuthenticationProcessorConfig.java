/*
 * Defines the plugin configuration for the default authentication processor, whose only setting is
 * whether login statistics are updated. Two shared instances, one with updating on and one with it
 * off, are built once during class initialization through the builder helper below. The
 * processor-list configurations in this package pick one of them instead of building a new config.
 * The property description is a package-level constant so those lists can show the same help text
 * for their own switch.
 */
package com.taldezo.iam.authentication.application.configuration.processor;

import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Plugin configuration for the default authentication processor.
 */
@Plugin(description = "Processor that performs the necessary actions related to authentication, such as audit logging,"
	+ " tracking used authentication methods, updating login statistics," + " renewing session ID and"
	+ " executing the configured behavior upon existing sessions.", displayName = "Default Authentication Processor")
@Getter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public final class DefaultAuthenticationProcessorConfig implements FlowProcessorConfig {
	static final String DEFAULT_AUTHENTICATION_PROCESSOR_DISPLAY_NAME = "Default Authentication Processor";
	/**
	 * Built once during class initialization and shared by every processor list that has
	 * updateLoginStatistics enabled, so each such list holds the same instance.
	 */
	public static final DefaultAuthenticationProcessorConfig UPDATING_DEFAULT_AUTHENTICATION_PROCESSOR = createDefaultAuthenticationProcessorConfig(true);
	/**
	 * Counterpart chosen when updateLoginStatistics is disabled, for example by setting it to
	 * false in DefaultOneShotAuthenticationProcessorsConfig.
	 */
	public static final DefaultAuthenticationProcessorConfig NON_UPDATING_DEFAULT_AUTHENTICATION_PROCESSOR = createDefaultAuthenticationProcessorConfig(false);

	/**
	 * A compile-time constant, so it can be used inside annotation attributes here and in
	 * DefaultAuthenticationProcessorsConfig.
	 */
	static final String UPDATE_LOGIN_STATISTICS_PROPERTY_DESCRIPTION = "<p>Login statistics (timestamps, login counts, etc.) are updated whenever a user successfully\n"
		+ "completes the first authentication flow of a session. Upon completing additional authentication flows\n"
		+ "in the same session (e.g. step-ups), the statistics are not updated.</p>\n"
		+ "<p>If disabled, the login statistics are never updated when completing this flow.</p>";

	/**
	 * The default is the string "true" in the annotation, which the plugin property handling
	 * reads, while the plain Java field default is false.
	 */
	@BooleanProperty(description = UPDATE_LOGIN_STATISTICS_PROPERTY_DESCRIPTION, defaultValue = "true", optional = true)
	private boolean updateLoginStatistics;

	/**
	 * Used only by the two static constants above.
	 */
	private static DefaultAuthenticationProcessorConfig createDefaultAuthenticationProcessorConfig(boolean updateLoginStatistics) {
		// Gets the Lombok-generated builder through PluginPropertyBuilderInitializer instead of
		// calling builder() directly, and sets only the single flag.
		return PluginPropertyBuilderInitializer.builder(DefaultAuthenticationProcessorConfigBuilder.class)
			.updateLoginStatistics(updateLoginStatistics)
			.build();
	}
}
