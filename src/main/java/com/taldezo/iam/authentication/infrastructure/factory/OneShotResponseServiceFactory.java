/*
 * Builds a OneShotResponseService from a target application config, accepting only one-shot
 * configs. Each configured response mapper is converted in config order, with its header values
 * turned into ValueProviders through PluginConfigToLogic. Two fixed catch-all mappers, one for
 * status 401 and one for 403, are always added. The injected Providers are resolved during each
 * createService call, once per mapper or header, not at construction.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.targetapp.OneShotResponseHeaderConfig;
import com.taldezo.iam.authentication.application.configuration.targetapp.OneShotResponseMapperConfig;
import com.taldezo.iam.authentication.application.configuration.targetapp.OneShotTargetApplicationConfig;
import com.taldezo.iam.authentication.application.configuration.targetapp.TargetApplicationConfigSpec;
import com.taldezo.iam.authentication.infrastructure.service.oneshot.OneShotResponseHeader;
import com.taldezo.iam.authentication.infrastructure.service.oneshot.OneShotResponseMapper;
import com.taldezo.iam.authentication.infrastructure.service.oneshot.OneShotResponseService;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.application.service.session.AirlockControlCookieService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.regex.Pattern;

/**
 * Factory for creating OneShotResponseService instances.
 *
 */
public final class OneShotResponseServiceFactory {

	/**
	 * Regex matching any error code and any next step; used by the two fallback mappers.
	 */
	private static final Pattern MATCH_ALL = Pattern.compile(".*");

	private final Provider<PluginConfigToLogic> toLogic;
	private final Provider<AirlockControlCookieService> controlCookieService;

	@Inject
	public OneShotResponseServiceFactory(Provider<PluginConfigToLogic> toLogic,
			Provider<AirlockControlCookieService> controlCookieService) {

		this.toLogic = toLogic;
		this.controlCookieService = controlCookieService;
	}

	/**
	 * Creates a OneShotResponseService for the given target application config.
	 *
	 * <p>If the target application is not of type {@link OneShotTargetApplicationConfig}
	 * an exception is thrown.
	 *
	 * @param config The target application config spec.
	 * @return A new OneShotResponseService instance.
	 */
	public OneShotResponseService createService(TargetApplicationConfigSpec config) {
		// Any other config subtype is rejected with a configuration error that names its simple
		// class name.
		if(!(config instanceof OneShotTargetApplicationConfig oneShotConfig)) {
			throw new ServiceConfigurationException("Cannot create OneShotResponseService for target application of type "
					+ config.getClass().getSimpleName());
		}

		// The fallbacks add no headers; a 401 ends the one-shot workflow with FINAL_RESPONSE,
		// while a 403 lets it CONTINUE.
		return new OneShotResponseService(oneShotConfig.getResponseMappers().stream().map(this::toMapper).toList(),
				new OneShotResponseMapper(MATCH_ALL, MATCH_ALL, 401, Collections.emptyList(),
						AirlockControlCookieService.OneShotWorkflowAction.FINAL_RESPONSE, controlCookieService.get()),
				new OneShotResponseMapper(MATCH_ALL, MATCH_ALL, 403, Collections.emptyList(),
						AirlockControlCookieService.OneShotWorkflowAction.CONTINUE, controlCookieService.get()));
	}

	private OneShotResponseMapper toMapper(OneShotResponseMapperConfig config) {

		return new OneShotResponseMapper(config.getErrorCodeMatcher(), config.getNextStepMatcher(),
				config.getHttpStatusCode(), config.getHeaders().stream().map(this::toHeader).toList(),
				config.getWorkflow(), controlCookieService.get());
	}

	private OneShotResponseHeader toHeader(OneShotResponseHeaderConfig config) {
		// The header value plugin must produce a ValueProvider, otherwise this cast throws
		// ClassCastException.
		return new OneShotResponseHeader(config.getName(), (ValueProvider) toLogic.get().getLogic(config.getValue()));
	}
}
