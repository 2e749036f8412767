/*
 * Supplies the fixed chain of flow processors for public self-service flows. getProcessors returns
 * the same eight shared processor configurations in the same order on every call, whichever way
 * the instance was created. The list is built fresh on each call but holds static constants. The
 * list cannot be modified. The order is the one the plugin description documents, so reordering
 * the entries also changes what administrators are told.
 */
package com.taldezo.iam.publicselfservice.application.configuration.processors;

import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorConfig;
import com.taldezo.iam.flow.api.application.configuration.flowprocessor.FlowProcessorsConfig;
import com.taldezo.iam.flow.shared.application.configuration.captcha.CaptchaProcessorConfig;
import com.taldezo.iam.flow.shared.application.configuration.processor.DeviceUsageProcessorConfig;
import com.taldezo.iam.flow.shared.application.configuration.processor.FactorUseReportingProcessorConfig;
import com.taldezo.iam.flow.shared.application.configuration.processor.FailedFactorAttemptsProcessorConfig;
import com.taldezo.iam.flow.shared.application.configuration.processor.RenewSessionIdProcessorConfig;
import com.taldezo.iam.flow.shared.application.configuration.processor.UserIdentificationProcessorConfig;
import com.taldezo.iam.flow.shared.application.configuration.uitenantid.SetUiTenantIdProcessorConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Default processors for public self-service flows.
 */
@Builder
@NoArgsConstructor
@Plugin(
	displayName = "Default Public Self-Service Processors",
	description = "This plugin automatically configures the essential flow processors for public self-service flows. <p>"
					+ "The processors are configured in this order:"
					+ "<ol>"
					+ "<li>CAPTCHA Processor</li>"
					+ "<li>User Identification Processor</li>"
					+ "<li>Factor Use Reporting Processor</li>"
					+ "<li>Failed Factor Attempts Processor (with lenient counting)</li>"
					+ "<li>Public Self-Service Allowed Processor</li>"
					+ "<li>Renew Session ID Processor</li>"
					+ "<li>Device Usage Processor</li>"
					+ "<li>Set UI Tenant ID Processor</li>"
					+ "</ol>"
					+ "</p>"
					+ "<p>To use custom processors or flows where these processors are not appropriate, use the \"Custom Flow "
					+ "Processors\".</p>")
public final class DefaultPublicSelfServiceProcessorsConfig implements FlowProcessorsConfig {

	/**
	 * No instance state is read here, so an instance from the builder and one from the no-arg
	 * constructor give identical results.
	 */
	@Override
	public List<FlowProcessorConfig> getProcessors() {
		// The entry from this package's PublicSelfServiceAllowedProcessorConfig sits after factor
		// use reporting and failed-attempt counting, and before session ID renewal. Its own
		// description says it only becomes active once a factor check has succeeded. List.of
		// throws on a null element, so every constant must already be set when this runs.
		return List.of(
			CaptchaProcessorConfig.CAPTCHA_PROCESSOR_CONFIG,
			UserIdentificationProcessorConfig.USER_IDENTIFICATION_PROCESSOR_CONFIG,
			FactorUseReportingProcessorConfig.FACTOR_USE_REPORTING_PROCESSOR_CONFIG,
			FailedFactorAttemptsProcessorConfig.LENIENT_FAILED_FACTORS_COUNTING_PRECESSOR,
			PublicSelfServiceAllowedProcessorConfig.PUBLIC_SELF_SERVICE_ALLOWED_PROCESSOR,
			RenewSessionIdProcessorConfig.RENEW_SESSION_ID_PROCESSOR,
			DeviceUsageProcessorConfig.DEVICE_USAGE_PROCESSOR_CONFIG,
			SetUiTenantIdProcessorConfig.SET_UI_TENANT_ID_PROCESSOR_CONFIG
		);
	}

}
