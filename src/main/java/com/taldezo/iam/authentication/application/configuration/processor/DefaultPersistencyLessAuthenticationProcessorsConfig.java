/*
 * Declares, as a plugin, the processor set for a persistency-less authentication flow by returning
 * six shared processor configuration constants in one ordered list. The class has no fields, so
 * instances made by the Lombok builder or by the no-argument constructor all return the same list
 * contents. The list order mirrors the numbered list in the plugin description, so the two must
 * change together.
 */
package com.taldezo.iam.authentication.application.configuration.processor;

import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorConfig;
import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorsConfig;
import com.taldezo.iam.flow.shared.application.configuration.processor.FactorUseReportingProcessorConfig;
import com.taldezo.iam.flow.shared.application.configuration.processor.RenewSessionIdProcessorConfig;
import com.taldezo.iam.flow.shared.application.configuration.processor.UserIdentificationProcessorConfig;
import com.taldezo.iam.flow.shared.application.configuration.processor.UserValidityProcessorConfig;
import com.taldezo.iam.flow.shared.application.configuration.uitenantid.SetUiTenantIdProcessorConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * The description is HTML and ends by concatenating the display-name constant, which is allowed
 * inside an annotation only because that constant is a compile-time String.
 */
@Plugin(
		displayName = "Default Persistency-less Authentication Processors",
		description = "<p>This plugin automatically configures a list of essential flow processors for a persistency-less authentication flow. " +
				"The processors are configured in this order:</p>" +
				"<ol>" +
  				"<li>User Identification Processor</li>" +
  				"<li>Default Authentication Processor</li>" +
  				"<li>Factor Use Reporting Processor</li>" +
  				"<li>Renew Session ID Processor</li>" +
				"<li>User Validity Processor</li>" +
  				"<li>Set UI Tenant ID Processor</li>" +
				"</ol>" +
				"When using a persistency-less authentication flow, it is recommended to use this \"" +
				DefaultPersistencyLessAuthenticationProcessorsConfig.DEFAULT_PERSISTENCY_LESS_AUTHENTICATION_PROCESSORS_DISPLAY_NAME + "\""
)
@Builder
@NoArgsConstructor
public class DefaultPersistencyLessAuthenticationProcessorsConfig implements FlowProcessorsConfig {

	/**
	 * Same text as the annotation's displayName; the description quotes the name through this
	 * constant.
	 */
	public static final String DEFAULT_PERSISTENCY_LESS_AUTHENTICATION_PROCESSORS_DISPLAY_NAME = "Default Persistency-less Authentication Processors";

	@Override
	public List<FlowProcessorConfig> getProcessors() {
		// List.of returns an unmodifiable list and throws NullPointerException on a null element,
		// so each referenced constant must already be initialized, and callers cannot add, remove
		// or reorder processors in the result.
		return List.of(
				UserIdentificationProcessorConfig.USER_IDENTIFICATION_PROCESSOR_CONFIG,
				DefaultAuthenticationProcessorConfig.UPDATING_DEFAULT_AUTHENTICATION_PROCESSOR,
				FactorUseReportingProcessorConfig.FACTOR_USE_REPORTING_PROCESSOR_CONFIG,
				RenewSessionIdProcessorConfig.RENEW_SESSION_ID_PROCESSOR,
				UserValidityProcessorConfig.USER_VALIDITY_PROCESSOR_CONFIG,
				SetUiTenantIdProcessorConfig.SET_UI_TENANT_ID_PROCESSOR_CONFIG
		);
	}
}
