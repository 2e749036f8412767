/*
 * Declares the configuration plugin for a processor that adds the identified user's latest
 * authentication attempt to the step result, and exposes one prebuilt shared instance of it. The
 * class has no fields, so no instance carries any settings.
 */
package com.taldezo.iam.authentication.application.configuration.processor;

import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;

import lombok.Builder;
import lombok.NoArgsConstructor;

@SuppressWarnings("PMD.UnnecessaryFullyQualifiedName")
@Plugin(
		displayName = "Latest Authentication Feedback Processor",
		description = "This processor adds information on the latest authentication attempt of the identified user to the step result. " +
				"The information is not added if the flow fails.")
@Builder
@NoArgsConstructor
public final class LatestAuthenticationFeedbackProcessorConfig implements FlowProcessorConfig {

	public static final String LATEST_AUTHENTICATION_FEEDBACK_PROCESSOR_DISPLAY_NAME = "Latest Authentication Feedback Processor";

	/**
	 * Built once at class initialization from the Lombok-generated builder class, obtained through
	 * PluginPropertyBuilderInitializer rather than the static builder() method.
	 */
	public static final LatestAuthenticationFeedbackProcessorConfig LATEST_AUTHENTICATION_FEEDBACK_PROCESSOR_CONFIG =
			PluginPropertyBuilderInitializer.builder(LatestAuthenticationFeedbackProcessorConfigBuilder.class)
					.build();
}
