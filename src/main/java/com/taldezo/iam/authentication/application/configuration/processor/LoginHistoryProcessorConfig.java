/*
 * Declares the configuration plugin for the processor that records a login history entry after a
 * successful authentication flow, with a display-name constant and one shared prebuilt instance.
 * With no fields, the class holds no settings.
 */
package com.taldezo.iam.authentication.application.configuration.processor;

import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(displayName = "Login History Processor",
		description = "After a successful authentication flow, this processor adds a login history entry into the configured Login\n" +
				"History Repository. No entry is written to the database, if the\n" +
				"<ul>\n" +
				"\t<li>authentication flow was unsuccessful or</li>\n" +
				"\t<li>the session already has an entry in the login history repository.</li>\n" +
				"</ul>")
@Builder
@NoArgsConstructor
public final class LoginHistoryProcessorConfig implements FlowProcessorConfig {

	public static final String LOGIN_HISTORY_PROCESSOR_DISPLAY_NAME = "Login History Processor";

	/**
	 * Created once when the class initializes, by building from the Lombok-generated
	 * LoginHistoryProcessorConfigBuilder obtained through PluginPropertyBuilderInitializer.
	 */
	public static final LoginHistoryProcessorConfig LOGIN_HISTORY_PROCESSOR_CONFIG = PluginPropertyBuilderInitializer.builder(LoginHistoryProcessorConfigBuilder.class)
			.build();
}
