package com.taldezo.iam.publicselfservice.application.configuration.processors;

import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Processor for ensuring that a public self-service flow is aborted when a user no longer conforms to the flow restrictions.
 * This processor becomes active once a user has successfully completed a factor check (typically the identity verification
 * step). From then on, stealth mode is no longer necessary and the violation error code is always returned.
 */
@Builder
@NoArgsConstructor
@Plugin(
	displayName = PublicSelfServiceAllowedProcessorConfig.PUBLIC_SELF_SERVICE_ALLOWED_PROCESSOR_DISPLAY_NAME,
	description = "Processor for ensuring that a public self-service flow is aborted when a user no longer conforms to the flow " +
					"restrictions. This processor becomes active once a user has successfully completed a factor check " +
					"(typically the identity verification step). From then on, stealth mode is no longer necessary and " +
					"the violation error code is always returned."
)
public final class PublicSelfServiceAllowedProcessorConfig implements FlowProcessorConfig {
	/**
	 * Annotation attributes need compile-time constants, hence a static final String. The default
	 * processors description spells this name out literally, so keep the two in step.
	 */
	static final String PUBLIC_SELF_SERVICE_ALLOWED_PROCESSOR_DISPLAY_NAME = "Public Self-Service Allowed Processor";

	/**
	 * Built once when the class is initialised and shared by every list that
	 * DefaultPublicSelfServiceProcessorsConfig returns. It is package-private, so only this
	 * package can reach it.
	 */
	static final PublicSelfServiceAllowedProcessorConfig PUBLIC_SELF_SERVICE_ALLOWED_PROCESSOR
		= PluginPropertyBuilderInitializer.builder(PublicSelfServiceAllowedProcessorConfigBuilder.class).build();
}
